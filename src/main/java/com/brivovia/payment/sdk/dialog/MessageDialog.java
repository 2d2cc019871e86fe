/*
 * Builds a dialog with a message, one main button and an optional close button, all in a rounded
 * panel 80% as wide as the given width. The builder keeps the constructor's values and reads the
 * optional setters only when build runs, so they must be called before build. The static
 * setMessage value is shared. When any built dialog is shown and that value is set, it replaces
 * the builder's message, so it stays in force for later dialogs until it is cleared with null.
 * Neither button dismisses the dialog: its callback has to do that.
 */
package com.brivovia.payment.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.page.ViewBuilder;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.PayColors;

/**
 * A dialog with a message and one button. Its callers style the message with setMessage just before they show it.
 */
@SuppressWarnings("deprecation")
public class MessageDialog {

    /**
     * Static and shared by every dialog built here. It is read in show, not in build.
     */
    private static CharSequence styledMessage;

    public static void setMessage(CharSequence message) {
        styledMessage = message;
    }

    /**
     * One builder makes one layout. Calling build again makes a new dialog with new views.
     */
    public static class Builder {
        private final Context context;
        private final String title;
        private final String message;
        private final String buttonText;
        private final int width;
        private final Callback callback;
        private boolean closeButtonEnabled = false;
        private Callback closeListener;
        private int messageGravity = Gravity.CENTER;

        public Builder(Context context, String title, String message, String buttonText, int width,
                Callback callback) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
            this.width = width;
            this.callback = callback;
        }

        public void setCloseButtonEnabled(boolean enabled) {
            closeButtonEnabled = enabled;
        }

        public void setCloseListener(Callback listener) {
            closeListener = listener;
        }

        public void setMessageGravity(int gravity) {
            messageGravity = gravity;
        }

        public Dialog build() {
            // 80% of the given width: 720 gives 576, so the message padding below is 576 / 20 = 28
            // on each side.
            final int mWidth = (int) (width * 0.8);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(-1557, 6));

            // Shown only when enabled. Its click dispatches closeListener with no parameters.
            if (closeButtonEnabled) {
                Button close = new Button(context);
                close.setCompoundDrawablesWithIntrinsicBounds(
                        ViewBuilder.loadAssetDrawable(context, "uc.9game.close.gray.png"), null, null, null);
                close.setBackgroundColor(Color.TRANSPARENT);
                close.setText(LanguageLoader.getString("closeBtnTxt"));
                close.setTextColor(PayColors.MAIN_COLOR);
                close.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeListener.dispatch();
                    }
                });
                LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Right-aligned above the message.
                closeParams.gravity = Gravity.RIGHT;
                layout.addView(close, closeParams);
            }

            final TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(17.0f);
            messageView.setTextColor(PayColors.MAIN_COLOR);
            // CENTER unless setMessageGravity was called before build.
            messageView.setGravity(messageGravity);
            messageView.setPadding(mWidth / 20, mWidth / 20, mWidth / 20, mWidth / 20);
            layout.addView(messageView, new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            Button button = new Button(context);
            button.setText(buttonText);
            button.setTextColor(Color.WHITE);
            button.setTextSize(17.0f);
            button.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(PayColors.ACCENT, 6));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatched with no parameters. The dialog stays open unless the callback
                    // dismisses it.
                    callback.dispatch();
                }
            });
            layout.addView(button, new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog) {
                @Override
                public void show() {
                    // A styled message set through setMessage takes the place of the plain text
                    // each time show runs.
                    if (styledMessage != null) {
                        messageView.setText(styledMessage);
                    }
                    super.show();
                }
            };
            // Must come before setContentView, or Android refuses the window feature.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the panel's rounded corners show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle(title);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
