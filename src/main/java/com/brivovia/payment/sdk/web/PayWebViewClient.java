package com.brivovia.payment.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pay pages in the pay WebView; a link that is no web page (sms:, tel:, a bank app's intent)
 * is handed to the system.
 */
public class PayWebViewClient extends WebViewClient {

	private Context context;

	public PayWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// False lets the WebView load http and https pages itself.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (url.startsWith("intent:")) {
				// the intent the link names, opened as a browser opens it: no set component, browsable apps only
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
			}
			// If no app takes the intent, or an intent: URI will not parse, the exception is only
			// printed.
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True for every non-web link, even one that failed, so the WebView never tries to load
		// it.
		return true;
	}
}
