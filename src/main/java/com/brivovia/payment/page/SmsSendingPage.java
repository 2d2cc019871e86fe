/*
 * Shows the page where the user pays by SMS: one button makes the app send the message, and the
 * other says the user already sent it. Tapping send shows a progress dialog that cannot be
 * cancelled and sends the message on a worker thread. The PendingIntents it attaches carry this
 * instance's random token. The send-result receiver is registered in onShow and unregistered in
 * onHide or onDestroy; it keeps only broadcasts with that token and posts to smsHandler. The
 * handler either forwards the order to page 10001 or shows a failure dialog. onResume reuses
 * layout params that createContent stored, so createContent must have run first.
 */
package com.brivovia.payment.page;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.ProgressDialogFactory;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.device.SmsSender;
import com.brivovia.payment.device.ThreadPool;
import com.brivovia.payment.sdk.dialog.AlertDialogs;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.PayColors;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 发送短信页面
 */
public class SmsSendingPage extends BasePage {

    /**
     * Actions shared by the send-result and delivery PendingIntents and by the IntentFilters of
     * the two receivers, so each broadcast reaches the matching receiver.
     */
    public static String SMS_SEND_ACTION = "SMSPayMsgSendingPageSMSSendAction";
    public static String SMS_DELIVER_ACTION = "SMSPayMsgSendingPageSMSDeliverAction";

    private static String TAG = "SMSPayMsgSendingPage";
    /**
     * Extra key under which sendToken travels in both PendingIntents.
     */
    private static final String EXTRA_SEND_TOKEN = "send_token";
    /**
     * 本页面发出的短信状态广播携带的随机标识
     */
    private final String sendToken = new BigInteger(130, new SecureRandom()).toString(32);
    /**
     * Created again and registered in each onShow.
     */
    SmsSendResultReceiver sendResultReceiver;
    SmsDeliverReceiver deliverReceiver;
    private LinearLayout buttonContainer;
    /**
     * Built once on the first failure and reused after that.
     */
    private Dialog failDialog;
    private ProgressDialog progressDialog;
    /**
     * Kept as fields so onResume can change heights after an orientation change without rebuilding
     * the views.
     */
    LinearLayout.LayoutParams contentParams;
    LinearLayout.LayoutParams buttonParams;
    /**
     * 页面头部视图的测量高度
     */
    private int headerHeight = 0;
    /**
     * Set in onShow and cleared in unregisterReceivers, so onHide followed by onDestroy
     * unregisters only once.
     */
    private boolean receiversRegistered = false;

    /**
     * 构造页面
     */
    public SmsSendingPage() {
        exitTag = TAG;
        // Sent as the source page id with sendPageMessage.
        pageId = 10003;
    }

    /**
     * 创建内容视图头部
     * @param context
     */
    private View createHeader(Context context) {
        // The base height is 240 scaled units in portrait and 180 in landscape, both scaled
        // against screenWidth. The container gets that base plus the measured height of the
        // message view.
        int messageViewHeight = PaymentUtils.scale(240
        		, screenWidth);
        if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	messageViewHeight = PaymentUtils.scale(180
            		, screenWidth);
        }
        View messageView = ViewBuilder.buildIconMessageView(context
                , LanguageLoader.getString("sendSMSTitle")
                , loadDrawable(context, "uc.9game.smile.png")
                );
        // measure(0, 0) passes an UNSPECIFIED MeasureSpec, so getMeasuredHeight returns the view's
        // natural height before any layout pass.
        messageView.measure(0, 0);
        headerHeight = messageView.getMeasuredHeight();
        this.contentParams =  new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, messageViewHeight + headerHeight);
        LinearLayout headerContainer = new LinearLayout(context);
        headerContainer.setLayoutParams(contentParams);
        headerContainer.setGravity(Gravity.CENTER);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setBackgroundDrawable(DrawableFactory.normalBackground());
        headerContainer.addView(messageView);
        // The tips text gets 40 scaled units of margin on the left and right and none above or
        // below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        p.setMargins(PaymentUtils.scale(40, screenWidth),
        			 0,
        			 PaymentUtils.scale(40, screenWidth),
        			 0);
        TextView headTips = new TextView(context);
        headTips.setText(LanguageLoader.getString("smsReSendTips"));
        headTips.setTextColor(PayColors.tipsTextColor);
        headTips.setTextSize(17);
        headTips.setGravity(Gravity.CENTER);
        headTips.setLayoutParams(p);
        headerContainer.addView(headTips);
        return headerContainer;
    }

    /**
     * 创建发送短信的页面的按钮区
     * @param context
     */
    private LinearLayout createButtons(Context context) {
        this.buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(PaymentUtils.scale(30, screenWidth),
        						PaymentUtils.scale(20, screenWidth),
        						PaymentUtils.scale(30, screenWidth),
        						PaymentUtils.scale(20, screenWidth));
        buttonContainer = new LinearLayout(context);
        buttonContainer.setLayoutParams(buttonParams);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        buttonContainer.setGravity(Gravity.CENTER);
        // In landscape the buttons sit side by side, and weight 1 on each splits the width evenly.
        // In portrait they are stacked.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        }else{
        	buttonContainer.setOrientation(LinearLayout.VERTICAL);
        }
        LinearLayout.LayoutParams sendSmsBtnParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        				PaymentUtils.scale(60, screenWidth));
        sendSmsBtnParams.setMargins(PaymentUtils.scale(4, screenWidth),
        		PaymentUtils.scale(4, screenWidth),
        		PaymentUtils.scale(4, screenWidth),
        		PaymentUtils.scale(4, screenWidth));
        sendSmsBtnParams.weight = 1f;
        Button sendSMSBtn = new Button(context);
        sendSMSBtn.setLayoutParams(sendSmsBtnParams);
        sendSMSBtn.setText(LanguageLoader.getString("sendForMeBtnTxt"));
        sendSMSBtn.setBackgroundDrawable(DrawableFactory.createStateDrawable(DrawableFactory.createRoundRectDrawable(0xff79bc1a,
        		PaymentUtils.scale(33, screenWidth))
        	, DrawableFactory.createRoundRectDrawable(0xff69a417, PaymentUtils.scale(33, screenWidth))
			));
        sendSMSBtn.setTextColor(Color.WHITE);
        sendSMSBtn.setTextSize(18.5f);
        // The button height is the larger of its natural height and 60 scaled units. For example,
        // if scale(60) gives 90 and the button measures 70, the height becomes 90.
        sendSMSBtn.measure(0, 0);
        int btnHeight = sendSMSBtn.getMeasuredHeight();
        btnHeight = btnHeight > PaymentUtils.scale(60, screenWidth) ? btnHeight : PaymentUtils.scale(60, screenWidth);
        sendSmsBtnParams.height = btnHeight;

        sendSMSBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap starts a new send. The progress dialog cannot be cancelled, which
                // blocks further taps until smsHandler dismisses it.
                sendSms();
            }
        });
        buttonContainer.addView(sendSMSBtn);
        LinearLayout.LayoutParams hadsentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				PaymentUtils.scale(60, screenWidth));
        hadsentParams.weight = 1f;
        hadsentParams.setMargins(PaymentUtils.scale(4, screenWidth),
                PaymentUtils.scale(4, screenWidth),
                PaymentUtils.scale(4, screenWidth),
                PaymentUtils.scale(4, screenWidth));
        Button hadSentBtn = new Button(context);
        hadSentBtn.setText(LanguageLoader.getString("hadSentbtnTxt"));
        hadSentBtn.setBackgroundDrawable(DrawableFactory.createStateDrawable(DrawableFactory.createRoundRectDrawable(PayColors.secondaryButtonColor,
        		PaymentUtils.scale(33, screenWidth))
            	, DrawableFactory.createRoundRectDrawable(0xffeb9307, PaymentUtils.scale(33, screenWidth)
				)));
        hadSentBtn.setTextColor(Color.WHITE);
        hadSentBtn.setTextSize(18.5f);
        hadSentBtn.setLayoutParams(hadsentParams);
        // Uses the send button's height so both buttons line up.
        hadsentParams.height = btnHeight > PaymentUtils.scale(60, screenWidth) ? btnHeight : PaymentUtils.scale(60, screenWidth);
        hadSentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the page with flag false. The back key leaves with true.
                sendExit(false);
            }
        });
        buttonContainer.addView(hadSentBtn);
        // Measured after both buttons are added, so the height covers one row in landscape and two
        // stacked buttons plus their margins in portrait.
        buttonContainer.measure(0, 0);
        btnHeight = buttonContainer.getMeasuredHeight();
        buttonParams.height = btnHeight;
        buttonContainer.setLayoutParams(buttonParams);

        return buttonContainer;
    }

    /**
     * 点击发送短信
     */
    private void sendSms() {
        // The progress dialog is created once and reused. It stays up until smsHandler dismisses
        // it on a result.
        if (progressDialog == null) {
            progressDialog = ProgressDialogFactory.createProgressDialog(context,
            		LanguageLoader.getString("progressDialogTxt"),
            		LanguageLoader.getString("orderCreatintgTips"));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
        // Building the intents and sending run on a ThreadPool worker. The outcome returns through
        // SmsSendResultReceiver, or through smsHandler if the send call throws.
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Intent sendIntent = new Intent(SMS_SEND_ACTION);
                // setPackage limits the broadcast to this app, and the token extra ties it to this
                // page instance.
                sendIntent.setPackage(context.getPackageName());
                sendIntent.putExtra(EXTRA_SEND_TOKEN, sendToken);
                // With request code 0 and FLAG_UPDATE_CURRENT, each send reuses the same
                // PendingIntent for this action and replaces its extras with the current token.
                PendingIntent sendPendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);//send result
                Intent deliverIntent = new Intent(SMS_DELIVER_ACTION);
                deliverIntent.setPackage(context.getPackageName());
                deliverIntent.putExtra(EXTRA_SEND_TOKEN, sendToken);
                PendingIntent deliverPendingIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, PendingIntent.FLAG_UPDATE_CURRENT);//delivery report
                try {
                    // The destination and message body come from the "SMS_PORT" and "SMS_CMD"
                    // arguments. If the call returns, the result arrives later as a broadcast.
                    SmsSender.sendSms(getArguments().getString("SMS_PORT")
                            , getArguments().getString("SMS_CMD")
                            , sendPendingIntent
                            , deliverPendingIntent);
                } catch (Exception e) {
                    Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage()));
                    // A send that throws is reported the same way as a failed broadcast result.
                    smsHandler.sendEmptyMessage(MSG_SEND_FAILED);
                }
                // Sits outside the try, so it runs whether or not sending threw.
                PaymentUtils.recordSmsSendTime(context);
            }
        });
    }
    /**
     * 发送短信失败信息
     */
    private void showFailDialog() {
        // The OK callback only dismisses the dialog, so the user stays on this page and can send
        // again.
        if (failDialog == null) {
            failDialog = AlertDialogs.createAlertDialog(context,
            			screenWidth,
            			LanguageLoader.getString("tips"),
            			LanguageLoader.getString("smsSendFailTips"),
            			LanguageLoader.getString("OkBtnTxt"),
                    new Callback() {

                        @Override
                        public void dispatch(Object... args) {
                            failDialog.dismiss();
                        }
                    });
        }
        // Checking isShowing keeps repeated failures from calling show on a dialog already on
        // screen.
        if (!failDialog.isShowing())
            failDialog.show();
    }

    @Override
    protected void bindTitle(TextView titleTxtView) {
    }

    @Override
    protected View createContent(Context context) {
        // The header goes above the buttons. Building them assigns contentParams, buttonParams and
        // buttonContainer, which onResume needs.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout contentContainer = new LinearLayout(context);
        contentContainer.setLayoutParams(contentParams);
        contentContainer.setGravity(Gravity.CENTER);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        View contentView = createHeader(context);
        contentContainer.addView(contentView);
        View buttonsView = createButtons(context);
        contentContainer.addView(buttonsView);
        return contentContainer;
    }

    @Override
    protected void onAttach(Context context) {
    }

    @Override
    protected void onCreateView(Context context) {
    }

    /**
     * 返回键捕获
     */
    @Override
    public boolean isBackBlocked() {
        // Always consumes the back key and leaves with flag true.
        sendExit(true);
        return true;
    }

    @Override
    public void onResume(Context context) {
    	// Applies the same 240/180 rule as createHeader, with the headerHeight measured when the
    	// page was built.
    	int messageViewHeight = PaymentUtils.scale(240, screenWidth);
        if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	messageViewHeight = PaymentUtils.scale(180, screenWidth);
        }
        this.contentParams.height = messageViewHeight + headerHeight;
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			buttonContainer.setOrientation(LinearLayout.VERTICAL);
		}
        // The container is measured again because switching between horizontal and vertical
        // changes its height.
        buttonContainer.measure(0, 0);
        buttonParams.height = buttonContainer.getMeasuredHeight();
        buttonContainer.setLayoutParams(buttonParams);
    }
    @Override
    public void onShow() {
        super.onShow();
        // New receivers are registered on the page context on each showing.
        sendResultReceiver = new SmsSendResultReceiver();
        deliverReceiver = new SmsDeliverReceiver();
        context.registerReceiver(sendResultReceiver, new IntentFilter(SMS_SEND_ACTION));
        context.registerReceiver(deliverReceiver, new IntentFilter(SMS_DELIVER_ACTION));
        receiversRegistered = true;
    }

    @Override
    public void onHide() {
        super.onHide();
        unregisterReceivers();
    }

    @Override
    public void onDestroy() {
    	unregisterReceivers();
        super.onDestroy();
    }
    /**
     * 注销广播接收器
     */
    private void unregisterReceivers(){
    	// Does nothing unless onShow registered the receivers. Any exception from unregistering is
    	// logged and swallowed, and the flag is cleared either way.
    	if (receiversRegistered) {
            try {
                if (sendResultReceiver != null && deliverReceiver != null) {
                    context.unregisterReceiver(sendResultReceiver);
                    context.unregisterReceiver(deliverReceiver);
                }
            } catch (Exception e) {
                Logger.logDebug(TAG, "cant no unregister boardcast");
                e.printStackTrace();
            }
            receiversRegistered = false;
    	}
    }
    /**
     * 短信发送状态广播
     */
    class SmsSendResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and broadcasts whose token is not this instance's, such as one
            // fired for another page.
            if (intent == null || !sendToken.equals(intent.getStringExtra(EXTRA_SEND_TOKEN))) {
                return;
            }
            boolean fail = false;
            String retries = "Try Again";
            // getResultCode holds the SmsManager result the platform set when it fired the sent
            // PendingIntent. RESULT_OK moves on to the next page; every other code logs a reason
            // and marks the send failed. Each log call has its own try, so an error while logging
            // never stops the message from being posted.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    try {
                        Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&retries=" + retries + "&rs=Succ&desc=" + "User Pressed " + retries + " Btn[start to processPage]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    smsHandler.sendEmptyMessage(MSG_SEND_SMS);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    try {
                        String detail = "Unknown error. No 'errorCode' field.";
                        // The "errorCode" extra is optional. Without it the log shows a fixed
                        // text, so the default 0 is used only when the extra exists.
                        if (intent.hasExtra("errorCode")) {
                            detail = String.valueOf(intent.getIntExtra("errorCode", 0));
                        }
                        Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&retries=" + retries + "&rs=Fail&desc=" + "can not send SMS[Generic failure actions(" + detail + ")]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fail = true;
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    try {
                        Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&retries=" + retries + "&rs=Fail&desc=" + "can not send SMS[Radio off failure actions]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fail = true;
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    try {
                        Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&retries=" + retries + "&rs=Fail&desc=" + "can not send SMS[Null PDU failure actions]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fail = true;
                    break;
                default:
                    try {
                        Logger.logActionDetail(TAG, "Send SMS", "oid=" + getArguments().getString("trade_id") + "&retries=" + retries + "&rs=Fail&desc=" + "can not send SMS[Unknow]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fail = true;
                    break;
            }
            if (fail) {
                smsHandler.sendEmptyMessage(MSG_SEND_FAILED);
            }
        }
    }
    /**
     * 短信送达状态广播
     */
    class SmsDeliverReceiver extends BroadcastReceiver {

        /**
         * Delivery reports arrive here but are ignored, so a successful send result alone moves
         * the flow on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * The what values that smsHandler handles.
	 */
	private final int MSG_SEND_SMS = 10;
	private final int MSG_SEND_FAILED = 11;
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the page, so
	 * these UI steps run there rather than on the worker or in the receiver.
	 */
	Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_SMS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Sends the arguments, with trade_id, order_time and ext_info, to page 10001,
                    // and gives pageId as the sender.
                    Bundle bundle = getArguments();
                    bundle.putString("trade_id", getArguments().getString("trade_id"));
                    bundle.putString("order_time", getArguments().getString("order_time"));
                    bundle.putString("ext_info", getArguments().getString("ext_info"));
                    sendPageMessage(10001, bundle, pageId);
                    break;
                case MSG_SEND_FAILED:
                    // On failure the progress dialog closes and the failure dialog opens, and the
                    // user stays on this page.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    showFailDialog();
                    break;
            }
        }
    };
}
