package com.brivovia.payment.sdk.web;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.sdk.BackToAndroid;

/**
 * The pay page's web view: holds the WebView for this Android version, reports its content height and scale,
 * and hands the page's JavaScript calls (BackToAndroid) to its callbacks.
 */
public class PayWebView extends FrameLayout {

	/**
	 * The name the pay page's JavaScript reaches BackToAndroid by (window.BackToAndroid).
	 */
	private static final String JAVASCRIPT_INTERFACE_NAME = "BackToAndroid";

	private PayWebViewLegacy webView;

	private Callback onContentChanged;

	private Callback onClose;

	private Callback onPayResult;

	private Callback onScrollTop;

	/**
	 * The last height passed to onContentChanged. It starts at 0, so the first draw with any
	 * content reports it.
	 */
	private int reportedContentHeight;

	// the WebView redraws when its content changes: tell the page when the content height did (while in a window)
	private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {

		@Override
		public void onDraw() {
			int height = getContentHeight();
			// The height is recorded only while a callback is set, so a callback set later still
			// hears of the height on its next draw.
			if (height != reportedContentHeight && onContentChanged != null) {
				reportedContentHeight = height;
				onContentChanged.dispatch();
			}
		}
	};

	/**
	 * The client is set before the view is added, so the WebView's first load already goes through
	 * it.
	 */
	public PayWebView(Context context, PayWebViewLegacy webView, WebViewClient webViewClient) {
		super(context);
		this.webView = webView;
		webView.setWebViewClient(webViewClient);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The draw listener lives only while attached: it is added here and removed in
		// onDetachedFromWindow, so a detached view reports nothing.
		getViewTreeObserver().addOnDrawListener(drawListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// This is removed before super, while the view still holds the observer it registered
		// with.
		getViewTreeObserver().removeOnDrawListener(drawListener);
		super.onDetachedFromWindow();
	}

	public void setOnContentChangedCallback(Callback callback) {
		onContentChanged = callback;
	}

	public void setOnCloseCallback(Callback callback) {
		onClose = callback;
	}

	public void setOnPayResultCallback(Callback callback) {
		onPayResult = callback;
	}

	public void setOnScrollTopCallback(Callback callback) {
		onScrollTop = callback;
	}

	/**
	 * Sets the WebView up and registers the JavaScript bridge with the callbacks set so far.
	 */
	public void initSettings() {
		webView.initSettings();
		// BackToAndroid receives the callbacks set at this moment. A setter called after
		// initSettings does not reach the JavaScript bridge.
		webView.addJavascriptInterface(new BackToAndroid(onClose, onPayResult, onScrollTop), JAVASCRIPT_INTERFACE_NAME);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public float getScale() {
		return webView.getScale();
	}

	public int getContentHeight() {
		return webView.getContentHeight();
	}
}
