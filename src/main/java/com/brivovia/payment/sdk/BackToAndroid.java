/*
 * Exposes three methods to page script through the WebView JavaScript bridge, and each forwards to
 * one of the Callback objects given to the constructor: one for leaving the page, one for
 * scrolling the floating window to its top, and one for passing the order payment status back.
 */
package com.brivovia.payment.sdk;

import android.text.Html;
import android.webkit.JavascriptInterface;

import com.brivovia.payment.callback.Callback;

import org.json.JSONObject;

/**
 * JAVA类向Android 提供的接口 [包含回到游戏、浮动窗口滚动到顶部等功能]
 *
 */
public class BackToAndroid {

	/**
	 * 需要实现的退出回调接口
	 */
	private Callback exit;

	/**
	 * 需要实现的浮动窗口滚动到顶部接口
	 */
	private Callback scroll;

	/**
	 * 支付完成，订单状态同步回调接口
	 */
	private Callback recallCP;

	public BackToAndroid(Callback exit, Callback recallCP, Callback scroll) {
		this.exit = exit;
		this.recallCP = recallCP;
		this.scroll = scroll;
	}

	// 回到游戏
	@JavascriptInterface
	public void backToGame() {
		exit.dispatch();
	}

	// 浮动窗口滚动到顶部
	@JavascriptInterface
	public void scrollToTop() {
		try {
			scroll.dispatch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析订单数据，并回调订单的支付状态
	@JavascriptInterface
	public void setOrderData(String param) {
		// The payload goes through Html.fromHtml first, so that entity-escaped text becomes plain
		// JSON before it is parsed.
		String str = Html.fromHtml(param).toString();
		try {
			JSONObject jsonObject = new JSONObject(str);
			JSONObject order_info = jsonObject.getJSONObject("data");
			recallCP.dispatch(order_info.getString("order_status"));
		} catch (Exception e) {
			// 未取到订单的支付状态
			recallCP.dispatch();
		}
	}

}
