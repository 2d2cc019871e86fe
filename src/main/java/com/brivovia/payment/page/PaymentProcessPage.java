/*
 * Shows a waiting page after the user submits a payment, with a progress view, a tip text and two
 * buttons. When shown, it adds the order from its arguments (trade_id, order_time, ext_info) to
 * SdkGlobals.fortumoQueryQueue, registers itself as SdkGlobals.callback, and saves orders on a
 * pool thread through HistoryOrderOperator. Results come back through dispatch, which forwards a
 * message for this trade only while this page is the current SDK page. The enquiry button
 * re-queues the order if it is not already queued, and the back key and return button both exit;
 * onHide clears the callback.
 */
package com.brivovia.payment.page;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.PayColors;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @Description:用户提交支付后,查询支付结果页面
 */
public class PaymentProcessPage extends BasePage implements Callback {

	/**
	 * Log tag passed to every Logger call on this page.
	 */
	private final String tag = "PaymentProcessPage";

	/**
	 * Kept as a field so onResume can change its orientation and height after createContent has
	 * built it.
	 */
	private LinearLayout buttonContainer;
	
	/**
	 * Both params are kept so onResume can change their heights in place instead of rebuilding the
	 * views.
	 */
	LinearLayout.LayoutParams progressParams,buttonParams;
	
	/**
	 * Natural height of the progress view, measured once in createProgressView and added to the
	 * base height again in onResume.
	 */
	private int progressHeight = 0;
	
	Dialog dialog = null;
	
	/**
	 * pageId 10001 is compared with SDKActivity.currentPageId in dispatch and passed along with
	 * each page message.
	 */
	public PaymentProcessPage() {
		this.exitTag = "PaymentProcessPage";
		this.pageId  = 10001;
	}

	@Override
	protected View createContent(Context mContext) {
		RelativeLayout.LayoutParams contentContainParam =  new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout contentContain = new LinearLayout(mContext);
		contentContain.setLayoutParams(contentContainParam);
		contentContain.setGravity(Gravity.CENTER);
		contentContain.setOrientation(LinearLayout.VERTICAL);
		// Progress block goes above the button bar in a vertical stack.
		contentContain.addView(createProgressView(mContext));
		contentContain.addView(createButtonBar(mContext));
		return contentContain;
	}

	private LinearLayout createProgressView(Context mContext) {
		LinearLayout container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		container.setBackgroundDrawable(DrawableFactory.normalBackground());
		
		// Base height is 180 in landscape or 240 in portrait, scaled by screenWidth, plus the
		// progress view's own height; for example, a base of 180 and a measured height of 40 give
		// a container 220 tall.
		int height = 0;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			// 横屏
			height = PaymentUtils.scale(180,screenWidth);
		} else {
			// 竖屏
			height = PaymentUtils.scale(240,screenWidth);
		}
		
		View progressView = ViewBuilder.buildProgressView(mContext);
		// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size before any
		// layout pass.
		progressView.measure(0, 0);
		progressHeight = progressView.getMeasuredHeight();
		height += progressHeight;
		progressParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,height);
		
		LinearLayout progressContainer = new LinearLayout(mContext);
		progressContainer.setOrientation(LinearLayout.VERTICAL);
		progressContainer.setLayoutParams(progressParams);
		progressContainer.setGravity(Gravity.CENTER);
		progressContainer.addView(progressView);

		LinearLayout.LayoutParams contentDisParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		contentDisParams.setMargins(PaymentUtils.scale(25, screenWidth), 0, PaymentUtils.scale(25, screenWidth), 0);
		TextView contentDisplay = new TextView(mContext);
		contentDisplay.setLayoutParams(contentDisParams);
		contentDisplay.setSingleLine(false);
		contentDisplay.setText(LanguageLoader.getString("progressContentTips"));
		contentDisplay.setTextColor(PayColors.CONTENT_TEXT);
		contentDisplay.setTextSize(17);
		progressContainer.addView(contentDisplay);

		container.addView(progressContainer);
		return container;
	}

	private LinearLayout createButtonBar(Context mContext) {
		// 按钮栏
		buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(PaymentUtils.scale(30,screenWidth),
				PaymentUtils.scale(20,screenWidth), PaymentUtils.scale(30,screenWidth), 0);
		
		buttonContainer = new LinearLayout(mContext);
		buttonContainer.setLayoutParams(buttonParams);

		// In landscape the two weight-1 buttons share the width side by side; in portrait they
		// stack.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			buttonContainer.setOrientation(LinearLayout.VERTICAL);
		}
		
		buttonContainer.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams enquiryButtonParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, PaymentUtils.scale(60,screenWidth));
		enquiryButtonParams.setMargins(PaymentUtils.scale(4,screenWidth), PaymentUtils.scale(4,screenWidth),
				PaymentUtils.scale(4,screenWidth), PaymentUtils.scale(4,screenWidth));
		enquiryButtonParams.weight = 1;
		
		Button enquiryButton = new Button(mContext);
		enquiryButton.setLayoutParams(enquiryButtonParams);
		enquiryButton.setText(LanguageLoader.getString("enquiryBtnTxt"));
		enquiryButton
				.setBackgroundDrawable(DrawableFactory
						.createStateDrawable(
								DrawableFactory.createRoundRectDrawable(
										-8799206, PaymentUtils.scale(33,screenWidth)),
								DrawableFactory.createRoundRectDrawable(
										-9853929, PaymentUtils.scale(33,screenWidth))));
		enquiryButton.setTextColor(Color.WHITE);
		enquiryButton.setTextSize(18.5f);
		// Button height is its measured height or the scaled 60 minimum, whichever is larger, so
		// large text is never clipped.
		enquiryButton.measure(0, 0);
		int height = enquiryButton.getMeasuredHeight();
		int minHeight = PaymentUtils.scale(60,screenWidth);
		enquiryButtonParams.height = height > minHeight ? height : minHeight;

		enquiryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queue work runs on a pool thread, and the toast below shows at once whatever
				// that work finds.
				ThreadPool.execute(new Runnable() {
					
					@Override
					public void run() {
						// 从队列中移除充值请求
						for(int i=0; i<SdkGlobals.payRequestQueue.size(); i++){
							// Each queue entry is a map whose first key is a trade id; the loop
							// removes the first match and breaks because removal shifts later
							// indexes.
							String tradeId = SdkGlobals.payRequestQueue.get(i).keySet().iterator().next();
							if(tradeId.equalsIgnoreCase(getArguments().getString("trade_id"))){
								SdkGlobals.payRequestQueue.remove(i);
								break;
							}
						}
						
						
						// 对该订单的查询请求进行检测
						String requestId = "";
						// requestId stays empty unless this trade is already in the query queue,
						// so the order is only added when it is absent.
						for(int i=0; i<SdkGlobals.fortumoQueryQueue.size(); i++){
							String tradeId = SdkGlobals.fortumoQueryQueue.get(i).keySet().iterator().next();
							if(tradeId.equalsIgnoreCase(getArguments().getString("trade_id"))){
								requestId = tradeId;
								break;
							}
						}
						
						if("".equalsIgnoreCase(requestId)){
							addToQueryStore();
						}
					}
				});
				
				//提交查询后以toast形式提示
				Toast.makeText(context, LanguageLoader.getString("orderQueryingToast"), Toast.LENGTH_SHORT).show();
			}
		});

		buttonContainer.addView(enquiryButton);

		LinearLayout.LayoutParams backToGameParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, PaymentUtils.scale(60,screenWidth));
		backToGameParams.weight  = 1;
		backToGameParams.setMargins(PaymentUtils.scale(4,screenWidth), PaymentUtils.scale(4,screenWidth),
				PaymentUtils.scale(4,screenWidth), PaymentUtils.scale(4,screenWidth));

		Button backToGameButton = new Button(mContext);
		backToGameButton.setText(LanguageLoader.getString("backToGameBtnTxt"));
		backToGameButton.setBackgroundDrawable(DrawableFactory
				.createStateDrawable(DrawableFactory.createRoundRectDrawable(
						PayColors.ACCENT, PaymentUtils.scale(33,screenWidth)),
						DrawableFactory.createRoundRectDrawable(
								-1338617, PaymentUtils.scale(33,screenWidth))));
		backToGameButton.setTextColor(Color.WHITE);
		backToGameButton.setTextSize(18.5f);
		backToGameButton.setLayoutParams(backToGameParams);
		backToGameButton.measure(0, 0);
		height = backToGameButton.getMeasuredHeight();
		minHeight = PaymentUtils.scale(60,screenWidth);
		backToGameParams.height = height > minHeight ? height : minHeight;
		
		
		backToGameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PaymentProcessPage.this.sendExit(false);
			}
		});

		buttonContainer.addView(backToGameButton);
		
		// Bar is measured only after both buttons are added, and its height is fixed to that
		// value.
		buttonContainer.measure(0, 0);
		height = buttonContainer.getMeasuredHeight();
		buttonParams.height = height;
		buttonContainer.setLayoutParams(buttonParams);
		return buttonContainer;
	}
	
	


	/**
	 * Back is always blocked here; the page exits itself through sendExit(true).
	 */
	@Override
	public boolean isBackBlocked() {
		this.sendExit(true);
		return true;
	}

	@Override
	protected void bindTitle(TextView titleV) {
		titleV.setText(LanguageLoader.getString("payProgressPageTitle"));
	}

	@Override
	protected void onCreateView(Context mContext) {

	}

	@Override
	protected void onAttach(Context mContext) {

	}
	
	/**
	 * Builds one entry keyed by trade_id with isQuery false. Any exception is logged, and the
	 * nested try covers a failure while reading the arguments for the log message itself.
	 */
	private void addToQueryStore(){
		try{
			// 新建一个请求信息放入查询set中
			HashMap<String, JSONObject> requestMap = new HashMap<String, JSONObject>();
			JSONObject requestObject = new JSONObject();
			requestObject.put("isQuery", false);
			requestObject.put("orderId", getArguments().getString("trade_id"));
			requestObject.put("order_time", getArguments().getString("order_time"));
			requestObject.put("ext_info", getArguments().getString("ext_info"));
			requestMap.put(getArguments().getString("trade_id"), requestObject);
			Logger.logWarning(tag,"tradeId:" + getArguments().getString("trade_id") + " had add to store");
			SdkGlobals.fortumoQueryQueue.add(requestMap);
			
			// Callback is set before the save starts, so dispatch on this page can receive the
			// result.
			SdkGlobals.callback = this;
			queryPayResult();
		}catch(Exception e){
			try{
				Logger.logError(tag, "order"+ getArguments().getString("trade_id") + " add to query store come out an error, cause by：" + e.getMessage());
			}catch(Exception logException){
				Logger.logError(tag, "order add to query store come out an error, cause by：" + logException.getMessage());
			}
		}
	}
	
	/**
	 * synchronized only covers handing the task to the pool; the save itself runs later on a pool
	 * thread, and a failure there is only logged.
	 */
	private synchronized void queryPayResult(){
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try{
					HistoryOrderOperator.saveOrders(context,HistoryOrderOperator.WRITE_ACTION);
				}catch(Exception e){
					Logger.logError(tag, "orders could not be saved for the query service: " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Recomputes the progress height the same way createProgressView does, flips the button bar
	 * between horizontal and vertical, then remeasures the bar and fixes its height.
	 */
	@Override
	public void onResume(Context mContext) {
		int height = 0;
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			height = PaymentUtils.scale(180,screenWidth);
		}else{
			height = PaymentUtils.scale(240,screenWidth);
		}
		height += progressHeight;
		
		progressParams.height = height;
		if(buttonContainer.getOrientation() == LinearLayout.VERTICAL){
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			buttonContainer.setOrientation(LinearLayout.VERTICAL);
		}
		buttonContainer.measure(0, 0);
		height = buttonContainer.getMeasuredHeight();
		buttonParams.height = height;
		buttonContainer.setLayoutParams(buttonParams);
	}

	@Override
	public boolean onBackPressed() {
		this.sendExit(true);
		return true;
	}
	
	/**
	 * Each time the page is shown, the order is added to the query queue again without checking
	 * whether it is already there.
	 */
	@Override
	public void onShow() {
		super.onShow();
		Logger.logDebug(tag,"get in result query!");
		addToQueryStore();
	}
	
	/**
	 * Clearing the callback stops results that arrive after hiding from reaching this page.
	 */
	@Override
	public void onHide() {
		super.onHide();
		SdkGlobals.callback = null;
	}		
	
	/**
	 * params[0] is parsed as an int message and params[1] is compared case-insensitively with
	 * trade_id. A message is forwarded when the SDK activity is on top, or failing that, when it
	 * is running; in both cases only while currentPageId equals this pageId. Exceptions on the
	 * second path are printed and dropped.
	 */
	@Override
	public void dispatch(Object... params) {
		if(params.length > 0){
			int message = Integer.valueOf(params[0].toString());
			if(PaymentUtils.isSdkActivityTopmost(context)){
				if(SDKActivity.currentPageId == this.pageId){
					if(getArguments().getString("trade_id").equalsIgnoreCase(params[1].toString()))
						this.sendPageMessage(message,getArguments(),this.pageId);
				}
			}
			else{
				try{
					if(PaymentUtils.isSdkActivityRunning(context)){
						if(SDKActivity.currentPageId == this.pageId){
							if(getArguments().getString("trade_id").equalsIgnoreCase(params[1].toString()))
							this.sendPageMessage(message, getArguments(), this.pageId);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
