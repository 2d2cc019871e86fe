package com.brivovia.payment.sdk.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView a pay page loads in, with the settings every Android version has.
 */
public class PayWebViewLegacy extends WebView {

	public PayWebViewLegacy(Context context) {
		super(context);
	}

	/**
	 * Turns JavaScript on: the pay page calls back through BackToAndroid.
	 */
	public void initSettings() {
		getSettings().setJavaScriptEnabled(true);
	}
}
