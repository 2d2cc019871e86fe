/*
 * Shows two payment-error dialogs, one for an unavailable payment and one for a payment that was
 * not completed. Pressing either dialog's button dismisses it and calls activity.exitSDK. Each
 * dialog is built on first use and kept in a field, so later calls reuse it. Both are
 * non-cancelable, which leaves the button as the only way out. On each call the plain builder text
 * is replaced with a styled title and body through MessageDialog.setMessage, and the dialog is
 * then shown unless it already is.
 */
package com.brivovia.payment.page;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.SpanStyles;
import com.brivovia.payment.sdk.SDKActivity;
import com.brivovia.payment.sdk.dialog.MessageDialog;
import com.brivovia.payment.device.PaymentUtils;

public class PaymentErrorDialog {
	
	private static final String TAG = "PaymentUnAvailableDialog";
	
	private Dialog unavailableDialog = null;
	private Dialog notCompletedDialog = null;
	
	public static PaymentErrorDialog create() {
		return new PaymentErrorDialog();
	}
	
	
	public void showUnavailableDialog(final SDKActivity activity, int height) {
		
		if(unavailableDialog == null) {
			unavailableDialog = new MessageDialog.Builder(activity, 
					LanguageLoader.getString("payError"), 
					LanguageLoader.getString("payError") + "\n\n" + LanguageLoader.getString("paymentUnavailableTxt"), 
					LanguageLoader.getString("backToGameBtnTxt"), height, new Callback() {
						@Override
						public void dispatch(Object... args) {
							// The field read here is already assigned when the button can be
							// pressed, because the dialog is shown only after the builder result
							// is stored.
							unavailableDialog.dismiss();
							activity.exitSDK("", false);
						}
					}).build();
			
			unavailableDialog.setCancelable(false);
			unavailableDialog.setCanceledOnTouchOutside(false);
		}
		
		// Runs on every call, not only the first, so the styled text is reapplied each time; the
		// body keeps its leading blank line, matching the builder's plain text.
		MessageDialog.setMessage(buildMessage(LanguageLoader.getString("payError"), "\n\n" + LanguageLoader.getString("paymentUnavailableTxt"), height));
		
		if(!unavailableDialog.isShowing())
			unavailableDialog.show();
	}
	
	
	/**
	 * Builds a two-segment span: the title in bold at 28 and the message at 23, both passed
	 * through PaymentUtils.scale with the given height and used as absolute sizes.
	 */
	private SpannableStringBuilder buildMessage(String title, String message, int height) {	
		SpanStyles.StyledSegment segmentTitle = new SpanStyles.StyledSegment();
		segmentTitle.styles = new CharacterStyle[]{SpanStyles.absoluteSize(PaymentUtils.scale(28, height)),SpanStyles.styleSpan(Typeface.BOLD)};
		segmentTitle.text = title;
		
		SpanStyles.StyledSegment segmentMessage = new SpanStyles.StyledSegment();
		segmentMessage.styles = new CharacterStyle[] {SpanStyles.absoluteSize(PaymentUtils.scale(23, height))};
		segmentMessage.text = message;
		
		return SpanStyles.combine(segmentTitle, segmentMessage);
	}
	
	
	public void showNotCompletedDialog(final SDKActivity activity, int height) {
		if(notCompletedDialog == null) {
			notCompletedDialog = new MessageDialog.Builder(activity, 
					LanguageLoader.getString("payError"), 
					LanguageLoader.getString("payError") + "\n\n" + LanguageLoader.getString("paymentNoCompletedTxt"), 
					LanguageLoader.getString("backToGameBtnTxt"), height, new Callback() {
						@Override
						public void dispatch(Object... args) {
							notCompletedDialog.dismiss();
							activity.exitSDK("", false);
						}
					}).build();
			
			notCompletedDialog.setCancelable(false);
			notCompletedDialog.setCanceledOnTouchOutside(false);
		}
		
		MessageDialog.setMessage(buildMessage(LanguageLoader.getString("payError"), "\n\n" + LanguageLoader.getString("paymentNoCompletedTxt"), height));
		
		if(!notCompletedDialog.isShowing())
			notCompletedDialog.show();
	}

}
