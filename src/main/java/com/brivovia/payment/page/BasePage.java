/*
 * The base that every SDKActivity page extends. SDKActivity calls attach, which builds a vertical
 * layout of title (bindTitle), content (createContent) and footer (refreshLayout), then calls
 * onAttach and onCreateView. After that it calls onShow, and onHide, onClose and onDestroy when
 * the page is replaced. Moving between pages, exiting and billing all go through the host, which
 * is cast to SDKActivity. The context passed to attach must therefore be that activity. Error
 * messages share one dialog field, so a new error replaces the one on screen.
 */
package com.brivovia.payment.page;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.billing.BillingManager;
import com.brivovia.payment.sdk.dialog.DialogFactory;

/**
 * SDKActivity中的一个页面：标题、内容（createContent）和底部栏（refreshLayout），由SDKActivity按页面id切换
 */
public abstract class BasePage {

	// 宿主SDKActivity
	protected Context context;

	// 屏幕较短的一边，PaymentUtils.scale的基准
	protected int screenWidth;

	/**
	 * Sent as the sender id when this page opens another one. BasePage never assigns it, so it
	 * stays 0 unless a subclass sets it.
	 */
	protected int pageId;

	// 退出SDK时记录的页面名
	protected String exitTag;

	// 来到本页面之前的页面id
	protected int fromPageId;

	protected View rootView;

	private Bundle arguments;

	private LinearLayout footerView;

	/**
	 * Holds at most one error dialog. showErrorDialog dismisses a visible one before it makes the
	 * next.
	 */
	private Dialog errorDialog;

	// 1001：obj为错误提示，确认后arg1为10007时回到商品列表，否则回到游戏
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored. For 1001, obj must not be null.
			if (msg.what == 1001) {
				showErrorDialog(msg.obj.toString(), msg.arg1);
			}
		}
	};

	/**
	 * 由SDKActivity调用：建立页面视图并返回
	 */
	public View attach(Context context, Bundle arguments, int fromPageId) {
		this.context = context;
		this.arguments = arguments;
		this.fromPageId = fromPageId;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The shorter side is used so that sizes scale the same in portrait and landscape:
		// 1080x1920 gives 1080 either way.
		screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setTextSize(20);
		title.setTextColor(PayColors.TITLE_TEXT);
		title.setBackgroundColor(PayColors.titleBackgroundColor);
		title.setGravity(Gravity.CENTER);
		// 20 design pixels above and below the title, scaled to this screen.
		title.setPadding(0, PaymentUtils.scale(20, screenWidth), 0, PaymentUtils.scale(20, screenWidth));
		bindTitle(title);
		page.addView(title);
		page.addView(createContent(context));
		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		// fromPageId is already set here, so refreshLayout can decide whether a back button is
		// needed.
		refreshLayout(footerView);
		page.addView(footerView);
		rootView = page;
		// rootView and footerView are assigned before these hooks run, so subclasses can use them.
		onAttach(context);
		onCreateView(context);
		return rootView;
	}

	public Bundle getArguments() {
		return arguments;
	}

	/**
	 * The host posts the request to its handler, so the switch happens after this call returns,
	 * not during it.
	 */
	public void sendPageMessage(int target, Bundle arguments, int from) {
		((SDKActivity) context).sendPageMessage(target, arguments, from);
	}

	public void sendExit(boolean byBackKey) {
		((SDKActivity) context).exitSDK(exitTag, byBackKey);
	}

	/**
	 * 回到来到本页面之前的页面
	 */
	public void goBack() {
		// Goes back with this page's own arguments and names this page as the sender.
		sendPageMessage(fromPageId, getArguments(), pageId);
	}

	public View getFooterView() {
		return footerView;
	}

	public Drawable loadDrawable(Context context, String name) {
		return ViewBuilder.loadAssetDrawable(context, name);
	}

	public void showErrorMessage(String message) {
		showErrorDialog(message, new Callback() {
			@Override
			public void dispatch(Object... params) {
				errorDialog.dismiss();
			}
		});
	}

	private void showErrorDialog(String message, final int backTo) {
		showErrorDialog(message, new Callback() {
			@Override
			public void dispatch(Object... params) {
				errorDialog.dismiss();
				// Only 10007 (the product list) keeps the user in the SDK. Any other value closes
				// the SDK.
				if (backTo == 10007) {
					sendPageMessage(10007, getArguments(), pageId);
				} else {
					sendExit(false);
				}
			}
		});
	}

	private void showErrorDialog(String message, Callback callback) {
		// Dismissing a visible dialog first keeps only one error dialog on screen.
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		errorDialog = DialogFactory.showSingleButtonDialog(context, screenWidth, LanguageLoader.getString("tips"),
				message, LanguageLoader.getString("OkBtnTxt"), callback);
		// Not cancelable, so the only way out is the button and its callback always runs.
		errorDialog.setCancelable(false);
		errorDialog.show();
	}

	public BillingManager getSdkDelegate() {
		return ((SDKActivity) context).getBillingManager();
	}

	/**
	 * 底部栏：不是SDK打开的第一个页面时放一个返回按钮
	 */
	protected void refreshLayout(LinearLayout footer) {
		// SDKActivity opens its first page with from 0, so that page gets no back button.
		if (fromPageId != 0) {
			footer.addView(createBackButton(context));
		}
	}

	protected View createBackButton(Context context) {
		// Level 10000 is the top of the range, so the drawable is turned the full 180 degrees and
		// the right arrow points left.
		RotateDrawable arrow = new RotateDrawable();
		arrow.setDrawable(loadDrawable(context, "uc.9game.rightarrow.png"));
		arrow.setToDegrees(180);
		arrow.setLevel(10000);
		TextView back = new TextView(context);
		back.setText(LanguageLoader.getString("backBtnTxt"));
		back.setTextColor(PayColors.subTextColor);
		back.setGravity(Gravity.CENTER);
		back.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null);
		back.setPadding(0, PaymentUtils.scale(20, screenWidth), 0, PaymentUtils.scale(20, screenWidth));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有上一页（如关闭快捷支付框后的支付菜单）时回到游戏
				if (fromPageId == pageId) {
					sendExit(false);
				} else {
					goBack();
				}
			}
		});
		return back;
	}

	/**
	 * Called before createContent, during attach.
	 */
	protected abstract void bindTitle(TextView title);

	protected abstract View createContent(Context context);

	protected abstract void onAttach(Context context);

	protected abstract void onCreateView(Context context);

	/**
	 * 屏幕方向改变后调整布局
	 */
	public abstract void onResume(Context context);

	public void onShow() {
	}

	public void onHide() {
	}

	public void onClose() {
	}

	public void onDestroy() {
	}

	/**
	 * 返回键：为true时页面已自行处理，SDKActivity不再返回上一页
	 */
	public boolean isBackBlocked() {
		return false;
	}

	public boolean onBackPressed() {
		// true stops SDKActivity's own back handling. By default it is whatever isBackBlocked
		// returns.
		return isBackBlocked();
	}
}
