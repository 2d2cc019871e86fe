/*
 * Builds a one-button alert dialog that runs a callback when its button is pressed.
 */
package com.brivovia.payment.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivovia.payment.callback.Callback;

public class AlertDialogs {

    /**
     * Returns the dialog without showing it, so the caller decides when to call show(); pressing
     * the button dispatches callback, and the positive button also dismisses the dialog by
     * default.
     */
    public static Dialog createAlertDialog(Context context, int width, String title, String message,
            String buttonText, final Callback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.dispatch();
                    }
                })
                .create();
    }
}
