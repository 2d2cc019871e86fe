/*
 * Shows a payment web page in a PayWebView loaded from the "pay_url" argument, and grows the view
 * as the page's content grows. When the web page reports a result, or when this page is destroyed,
 * the order is recorded for later status queries. Web callbacks set payFinished and payFailed and
 * call saveOrderToStore. That method queues an order JSON on SdkGlobals.orderRequestQueue and
 * writes orders on a worker thread, while orderStored limits this to once per showing. onShow
 * resets all three flags, and onDestroy reports failure to SdkGlobals when the web page marked the
 * payment as failed.
 */
package com.brivovia.payment.page;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.sdk.web.PayWebView;
import com.brivovia.payment.sdk.web.PayWebViewClient;
import com.brivovia.payment.sdk.web.PayWebViewLegacy;
import com.brivovia.payment.sdk.web.PayWebViewModern;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * WebView支付页面
 */
public class WebPayPage extends BasePage{
	protected PayWebView webView;
	protected WebViewClient webViewClient;
	LinearLayout.LayoutParams contentParams;
	private boolean orderStored = false;
	private boolean payFinished = false;
	private String TAG = "WebViewPage";
	private boolean payFailed = false;
	public WebPayPage() {
		super();
		exitTag = TAG;
		pageId = 10011;
	}

	/**
	 * 创建WebView
	 * @param context 宿主活动上下文
	 * @return view实体
	 */
	private View createWebView(Context context){
		contentParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		PayWebViewLegacy payWebViewImpl ;
		// ECLAIR_MR1 is API level 7, so API 7 and newer use the modern implementation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			payWebViewImpl = new PayWebViewModern(context);
		}else{
			payWebViewImpl = new PayWebViewLegacy(context);
		}
		webViewClient = new PayWebViewClient(context);		
		Bundle bundle = getArguments();
		String url = bundle.getString("pay_url");
		webView = new PayWebView(context, payWebViewImpl, webViewClient);
		webView.setOnContentChangedCallback(new Callback() {
			
			@Override
			public void dispatch(Object... values) {
				// Content height times scale gives the view height in pixels, for example 1200 ×
				// 1.5 = 1800. Only growth past the current height is sent, with the height carried
				// in the message's what field.
				float scale = webView.getScale();
				int height = (int) (webView.getContentHeight() * scale);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
				if(height != 0 && height > params.height)
						contentHeightHandler.sendEmptyMessage(height);
			}
		});
		webView.setOnCloseCallback(new Callback() {
			
			@Override
			public void dispatch(Object... values) {
				sendExit(false);
			}
		});
		webView.setOnPayResultCallback(new Callback() {
			
			@Override
			public void dispatch(Object... values) {
				// A first value of "01", in any case, marks failure. Any result marks the payment
				// finished and stores the order once.
				if(values.length > 0 && "01".equalsIgnoreCase(String.valueOf(values[0]))){
					payFailed = true;
				}
				payFinished = true;
				if(!orderStored){
					saveOrderToStore();
				}
			}
		});
		webView.setOnScrollTopCallback(new Callback() {
			
			@Override
			public void dispatch(Object... values) {
				try {
					// The scroll runs through post on SDKActivity.scrollView. Any exception is
					// printed and ignored.
					SDKActivity.scrollView.post(new Runnable() {
		
						@Override
						public void run() {
							SDKActivity.scrollView.scrollTo(0, 0);
						}
						
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		webView.initSettings();
		// With a missing or empty URL, the arguments go to page 10009 instead of loading a page.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}else{
			sendPageMessage(10009, bundle, pageId);
		}
		
		webView.setLayoutParams(contentParams);
		return webView;
	}
	/**
	 * 将订单加入查询队列，并通知查询服务
	 */
	private void saveOrderToStore(){
		
		
		try {
			// The queued entry maps trade_id to a JSON object with isQuery set to false, plus
			// orderId, order_time and ext_info.
			HashMap<String, JSONObject> newQueryOrders = new HashMap<String, JSONObject>();
        	JSONObject o = new JSONObject();
        	o.put("isQuery", false);
        	o.put("orderId",getArguments().getString("trade_id"));
        	o.put("order_time", getArguments().getString("order_time"));
        	o.put("ext_info", getArguments().getString("ext_info"));
        	newQueryOrders.put(getArguments().getString("trade_id"), o);
        	Logger.logWarning(TAG, "tradeId:"+getArguments().getString("trade_id")+" had add to store");
        	SdkGlobals.orderRequestQueue.add(newQueryOrders);
        	// Set only after the entry is queued, so if an exception occurs earlier, onDestroy
        	// will try again.
        	orderStored = true;
			notifyQueryService();
		} catch (Exception e) {
			try {
				// The log message calls getArguments again, so it sits in its own try with a
				// fallback message.
				Logger.logError(TAG, "order"+getArguments().getString("trade_id")+" add to query store come out an error, cause by："+e.getMessage());
			} catch (Exception e2) {
				Logger.logError(TAG, "order add to query store come out an error, cause by："+e2.getMessage());
			}
		}
	}
	private synchronized void notifyQueryService(){
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
		            // Writes the orders with WRITE_ACTION on a ThreadPool worker. Any error is
		            // printed and ignored.
		            HistoryOrderOperator.saveOrders(WebPayPage.this.context, HistoryOrderOperator.WRITE_ACTION);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		});
	}
	Handler contentHeightHandler = new Handler() {
		public void handleMessage(Message msg) {
			int height = msg.what;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
			// Compares again here because several grow messages can be queued, and only a larger
			// height is applied.
			if(height > params.height){
		        params.height = height;
				webView.setLayoutParams(params);
				
				
				// Gives SDKActivity.contentView the same height as the web view.
				LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) SDKActivity.contentView.getLayoutParams();
		        scrollParams.height = msg.what;
		        SDKActivity.contentView.setLayoutParams(scrollParams);
			}
	    }
	};
	
	@Override
	protected void bindTitle(TextView titleTxtView) {
		// Uses "pay_title" when present and an empty title otherwise.
		if(getArguments().containsKey("pay_title")){
			titleTxtView.setText(getArguments().getString("pay_title"));
		}else{
			titleTxtView.setText("");
		}
	}

	@Override
	protected View createContent(Context context) {
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setLayoutParams(contentParams);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        View contentView = createWebView(context);
        contentContainer.addView(contentView);
		return contentContainer;
	}
	@Override
	protected void onAttach(Context context) {
	}
	@Override
	protected void onCreateView(Context context) {
	}
	@Override
	public boolean isBackBlocked() {
		// Always consumes the back key. It leaves with flag false after a result and true before
		// one; onBackPressed does the same.
		if(payFinished){
			sendExit(false);
		}else{
			sendExit(true);
		}
		return true;
	}
	@Override
	public void onResume(Context context) {
		// Resizes to the current content height times the scale. Unlike the content callback, this
		// can also make the view smaller.
		contentParams.height = (int) (webView.getContentHeight() * webView.getScale());
		webView.setLayoutParams(contentParams);
	}
	@Override
	public boolean onBackPressed() {
		if(payFinished){
			sendExit(false);
		}else{
			sendExit(true);
		}
		return true;
	}
	@Override
	public void onShow() {
		super.onShow();
		// Each showing starts with no result and no stored order.
		payFinished = false;
		orderStored = false;
		payFailed = false;
	}
	@Override
	public void onDestroy() {
		// Stores the order if no result arrived to store it. Failure is reported with the
		// trade_id, or with an empty string when it is null.
		if(!orderStored){
			saveOrderToStore();
		}
		if(payFailed){
			Logger.logWarning(TAG, "Start To Notify OrderFail Value To CP");
			SdkGlobals.notifyPayFailure(getArguments().getString("trade_id") == null ? "" : getArguments().getString("trade_id"));
		}
		super.onDestroy();
	}
}
