package com.brivovia.payment.sdk.web;

import android.content.Context;

/**
 * The pay WebView on Android 2.1 (API 7) and later, which also gives the page DOM storage.
 */
public class PayWebViewModern extends PayWebViewLegacy {

	public PayWebViewModern(Context context) {
		super(context);
	}

	@Override
	public void initSettings() {
		super.initSettings();
		getSettings().setDomStorageEnabled(true);
	}
}
