/*
 * Builds an indeterminate progress dialog with the given title and message without showing it. The
 * caller must show and later dismiss it.
 */
package com.brivovia.payment.device;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogFactory {

	public static ProgressDialog createProgressDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}
}
