/*
 * Builds Android dialogs in code, with no layout files. Each public builder sizes its content to
 * 80% of the given width and stacks views in a vertical rounded-rectangle layout, ending with a
 * button row from createButtonRow. It returns an unshown Dialog from createDialog, so the caller
 * must call show(). Button clicks only dispatch the supplied Callback; none of them dismisses its
 * own dialog. The country dialog records the user's choice in the static selectedCountry, which
 * every country dialog shares. getErrorMessage turns server error codes into localized text, and
 * toBitmap rasterizes drawables for the close icon.
 */
package com.brivovia.payment.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.payment.callback.Callback;
import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.page.ViewBuilder;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.codes.Country;
import com.brivovia.payment.sdk.codes.CountryCodes;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class DialogFactory {

    /** 国家 */
    private static String selectedCountry = "";

    public static Dialog showMessageDialog(
            Context context,
            int width,
            String title,
            String message,
            String buttonOKText,
            final Callback callback) {

        // The int cast truncates, so a width of 1080 gives 864 and a width of 1001 gives 800.
        final int mWidth = (int) (width * 0.8);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(-1557, 6));
        
        
        /**************************************************************************
         * 关闭按钮布局
         **************************************************************************/
        RelativeLayout rlClose = new RelativeLayout(context);
        LinearLayout.LayoutParams rlCloseParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlCloseParams.weight = 1;
        
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(layoutParams);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        relativeParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        // The close button sits at the top right and shows a scaled icon next to localized text.
        Button ivClose = new Button(context);
        Bitmap closeImgBitmap = toBitmap(ViewBuilder.loadAssetDrawable(context, "uc.9game.close.gray.png"));
        // Whatever the asset's size, the icon is scaled to 38 by 38 pixels with filtering.
        SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(closeImgBitmap, 38, 38, true));
        ivClose.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), srBitmap.get()), null, null, null);
        ivClose.setBackgroundColor(Color.TRANSPARENT);
        ivClose.setText(LanguageLoader.getString("closeBtnTxt"));
        ivClose.setTextColor(PayColors.MAIN_COLOR);

        rlClose.addView(ivClose, relativeParams);
        
        layout.addView(rlClose, rlCloseParams);
        
        
        /**************************************************************************
         * 信息布局
         **************************************************************************/
        layout.addView(createDivider(context, mWidth));
        // The thin divider is placed before the message, so it separates the close row from the
        // message text.
        layout.addView(createMessageView(context, message, mWidth));


        LinearLayout buttonLayout = createButtonRow(context, mWidth);
        Button btnOK = createButton(context, buttonOKText, Color.WHITE);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The click runs the callback but leaves the dialog open; only the close button
                // dismisses it.
                callback.dispatch();
            }
        });
        buttonLayout.addView(btnOK);
        layout.addView(buttonLayout);

        // The dialog must exist before the close listener is attached, because that listener
        // captures the dialog in order to dismiss it.
        final Dialog dialog = createDialog(context, layout, true);
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static Dialog showTwoButtonDialog(
            Context context,
            int width,
            String title,
            String message,
            String buttonYesText,
            String buttonNoText,
            final Callback yesCallback,
            final Callback noCallback) {
        final int mWidth = (int) (width * 0.8);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(-1557, 6));

        layout.addView(createMessageView(context, message, mWidth));


        LinearLayout buttonLayout = createButtonRow(context, mWidth);
        Button btnYes = createButton(context, buttonYesText, -6133493);
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                yesCallback.dispatch();
            }
        });
        // The separator is 1 pixel wide and matches the row's height. Its vertical margins are
        // scaled from 10 against the content width, which keeps it off the row's top and bottom
        // edges.
        LinearLayout.LayoutParams mLinearLayoutParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int scale = PaymentUtils.scale(10, mWidth);
        mLinearLayoutParams.setMargins(0, scale, 0, scale);
        View divider = new View(context);
        divider.setLayoutParams(mLinearLayoutParams);
        divider.setBackgroundColor(-6133493);

        Button btnNo = createButton(context, buttonNoText, Color.WHITE);
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                noCallback.dispatch();
            }
        });

        // Both buttons use weight 1 from createButton, so they split the row equally on either
        // side of the 1-pixel separator.
        buttonLayout.addView(btnYes);
        buttonLayout.addView(divider);
        buttonLayout.addView(btnNo);
        layout.addView(buttonLayout);

        // Neither callback dismisses the dialog, so each one must close it if that is wanted.
        return createDialog(context, layout, true);
    }

    public static Dialog showSingleButtonDialog(
            Context context,
            int width,
            String title,
            String message,
            String buttonOKText,
            final Callback callback) {

        final int mWidth = (int) (width * 0.8);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(-1557, 6));

        layout.addView(createMessageView(context, message, mWidth));


        LinearLayout buttonLayout = createButtonRow(context, mWidth);
        Button btnOK = createButton(context, buttonOKText, Color.WHITE);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                callback.dispatch();
            }
        });
        buttonLayout.addView(btnOK);
        layout.addView(buttonLayout);

        return createDialog(context, layout, true);
    }

    /**
     * @param callback
     *            选择国家之后的回调
     */
    public static Dialog showCountryDialog(
            Context context,
            int width,
            final String title,
            final String message,
            final String buttonOKText,
            final Callback callback) {

        final int mWidth = (int) (width * 0.8);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(-1557, 6));

        // Only the country dialog shows the title; the other builders take a title but never
        // display it.
        layout.addView(createTitleView(context, title, mWidth));

        LinearLayout.LayoutParams flLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        View viewDiv = new View(context);
        viewDiv.setLayoutParams(flLayoutParams);
        viewDiv.setBackgroundColor(PayColors.MAIN_COLOR);
        layout.addView(viewDiv);

        layout.addView(createMessageView(context, message, mWidth));

        // The spinner's side margins, its height and the arrow size are all scaled against the
        // content width, so they grow with the dialog.
        int padding = PaymentUtils.scale(20, mWidth);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                PaymentUtils.scale(82, mWidth));
        spinnerParams.setMargins(padding, 0, padding, PaymentUtils.scale(40, mWidth));

        Spinner mSpinner = new Spinner(context);
        mSpinner.setLayoutParams(spinnerParams);
        final List<String> countries = new ArrayList<String>();
        final String language = Locale.getDefault().getLanguage();
        // The language is read once and reused in the OK handler, so the display names and the
        // lookup back to an enum come from the same enum type.
        if ("zh".equalsIgnoreCase(language)) {
            for (Country mCountry : Country.values()) {
                countries.add(mCountry.getDisplayName());
            }
        }
        else {
            for (CountryCodes mCountry : CountryCodes.values()) {
                countries.add(mCountry.getDisplayName());
            }
        }

        try {
            // The sort uses String.compareTo, so ordering is case-sensitive and goes by UTF-16
            // code unit order, not by locale collation.
            Collections.sort(countries, new Comparator<String>() {
                @Override
                public int compare(String object1, String object2) {
                    return object1.compareTo(object2);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Sorting moves India's entry, so its new position is found by searching the sorted list.
        // If it isn't found, the index stays 0 and the first entry is preselected.
        int indiaIndex = 0; // 默认印度
        if ("zh".equalsIgnoreCase(language)) {
            for (int f = 0; f < countries.size(); f++) {
                Country country = Country.fromDisplayName(countries.get(f));
                if (country.equals(Country.IN)) {
                    indiaIndex = f;
                    break;
                }
            }
        }
        else {
            for (int f = 0; f < countries.size(); f++) {
                CountryCodes country = CountryCodes.fromDisplayName(countries.get(f));
                if (country.equals(CountryCodes.IN)) {
                    indiaIndex = f;
                    break;
                }
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        final int arrowSize = PaymentUtils.scale(82, mWidth);
        Drawable spinnerDrawable = DrawableFactory.createIconBackground(
                DrawableFactory.createBorderedDrawable(Color.TRANSPARENT, PayColors.MAIN_COLOR, 1, 4),
                ViewBuilder.loadAssetDrawable(context, "uc.9game.downarrow.png"), mWidth, arrowSize);
        mSpinner.setBackgroundDrawable(spinnerDrawable);

        mSpinner.setPadding(PaymentUtils.scale(20, width), 0, 0, 0);
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The static field keeps the last choice across every country dialog, not just
                // this one.
                selectedCountry = countries.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With an empty list, no selection is made and selectedCountry keeps its previous value.
        if (countries.size() > 0 && indiaIndex < countries.size()) {
            mSpinner.setSelection(indiaIndex);
        }
        layout.addView(mSpinner);
        LinearLayout buttonLayout = createButtonRow(context, mWidth);
        Button btnOK = createButton(context, buttonOKText, Color.WHITE);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Pressing OK while no country is recorded shows a toast and keeps the dialog
                // open.
                if (selectedCountry == null || "".equalsIgnoreCase(selectedCountry)) {
                    Toast.makeText(context, LanguageLoader.getString("selectCountryDialogTips"),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ("zh".equalsIgnoreCase(language)) {
                    // The callback receives the enum constant's name, not the display name. That
                    // name is recovered through the same enum that produced the list.
                    callback.dispatch(Country.fromDisplayName(selectedCountry).name());
                }
                else {
                    callback.dispatch(CountryCodes.fromDisplayName(selectedCountry).name());
                }

            }
        });
        buttonLayout.addView(btnOK);
        layout.addView(buttonLayout);
        // This dialog is made non-cancelable, so the back key can't close it without a choice.
        return createDialog(context, layout, false);
    }

    private static LinearLayout createButtonRow(Context context, int width) {
        LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                PaymentUtils.scale(82, width));
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setBackgroundDrawable(DrawableFactory.createRoundRectDrawable(PayColors.ACCENT, 6));
        buttonLayout.setLayoutParams(btnlp);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        return buttonLayout;
    }

    private static View createTitleView(Context context, String title, int width) {
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(width,
                PaymentUtils.scale(82, width));
        TextView tvTitle = new TextView(context);
        tvTitle.setLayoutParams(tvlp);
        tvTitle.setText(title);
        // The title text is 18.5 units, larger than the 17 used for messages and buttons.
        tvTitle.setTextSize(18.5f);
        tvTitle.setTextColor(PayColors.ACCENT);
        tvTitle.setGravity(Gravity.CENTER);
        return tvTitle;
    }

    private static View createMessageView(Context context, String message, int width) {
        LinearLayout.LayoutParams tvlp2 = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The side margins are scaled from 10 and the top and bottom margins from 50, which gives
        // the message more room vertically.
        tvlp2.setMargins(PaymentUtils.scale(10, width), PaymentUtils.scale(50, width), PaymentUtils.scale(
                10, width), PaymentUtils.scale(50, width));
        TextView tvMessage = new TextView(context);
        tvMessage.setLayoutParams(tvlp2);
        tvMessage.setText(message);
        tvMessage.setTextSize(17.0f);
        tvMessage.setTextColor(PayColors.MAIN_COLOR);
        tvMessage.setGravity(Gravity.CENTER);
        return tvMessage;
    }

    private static View createDivider(Context context, int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, 1);
        params.setMargins(PaymentUtils.scale(5, width), 0, PaymentUtils.scale(5, width),
                0);
        View div = new View(context);
        div.setLayoutParams(params);
        // The line is 1 pixel high and inset on both sides by a margin scaled from 5.
        div.setBackgroundColor(0xffcfcfcf);
        return div;
    }

    private static Button createButton(Context context, String text, int color) {
        LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // MATCH_PARENT width with weight 1 lets several buttons in one horizontal row share its
        // width equally.
        btnlp.weight = 1;

        Button btn = new Button(context);
        btn.setText(text);
        btn.setTextColor(color);
        btn.setTextSize(17.0f);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setLayoutParams(btnlp);
        return btn;
    }

    private static Dialog createDialog(Context context, View dialogLayout, boolean shouldCancel) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
        // A touch outside never closes the dialog; only the back key can, and only when
        // shouldCancel is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(shouldCancel);
        // The title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is transparent so the layout's rounded corners show, not the
        // theme's rectangular frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(dialogLayout);
        return dialog;
    }

    public static String getErrorMessage(String errorCode, ArrayList<String> minAndMaxValues, Product product) {
        // errorCode must be non-null, because equalsIgnoreCase is called on it. These nine codes
        // are looked up directly, using the code itself as the resource key.
        if (errorCode.equalsIgnoreCase("INVALID_ORDER_ID") ||
                errorCode.equalsIgnoreCase("ORDER_EXISTS") ||
                errorCode.equalsIgnoreCase("UNSUPPORT_AMOUNT") ||
                errorCode.equalsIgnoreCase("INVALID_ATTACH_INFO") ||
                errorCode.equalsIgnoreCase("INVALID_NOTIFY_URL") ||
                errorCode.equalsIgnoreCase("INVALID_PAY_TYPE") ||
                errorCode.equalsIgnoreCase("ORDER_NOT_EXISTS") ||
                errorCode.equalsIgnoreCase("INVALID_COUNTRY_ID") ||
                errorCode.equalsIgnoreCase("INVALID_CURRENCY_ID")) {
            return LanguageLoader.getString(errorCode);
        }
        else if (errorCode.equalsIgnoreCase("INVALID_AMOUNT_MAX")) {
            // Index 1 holds the maximum. For example, with values ["10", "500"] and currency
            // "INR", the result is the INVALID_AMOUNT_MAX text followed by " 500 INR". Fewer than
            // two values falls back to the UNSUPPORT_AMOUNT text.
            if (minAndMaxValues != null && minAndMaxValues.size() >= 2)
                return LanguageLoader.getString("INVALID_AMOUNT_MAX") + " "
                        + minAndMaxValues.get(1) + " " + product.getCurrencyId();
            return LanguageLoader.getString("UNSUPPORT_AMOUNT");
        }
        else if (errorCode.equalsIgnoreCase("INVALID_AMOUNT_MIN")) {
            // Index 0 holds the minimum, so the same ["10", "500"] gives the INVALID_AMOUNT_MIN
            // text followed by " 10 INR".
            if (minAndMaxValues != null && minAndMaxValues.size() >= 2)
                return LanguageLoader.getString("INVALID_AMOUNT_MIN") + " "
                        + minAndMaxValues.get(0) + " " + product.getCurrencyId();
            return LanguageLoader.getString("UNSUPPORT_AMOUNT");
        }
        else {
            // Any unlisted code gets the generic order-creation failure message.
            return LanguageLoader.getString("orderCreatintgFailTips");
        }

    }

    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable returns its own bitmap, so the result is not a copy.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        else {
            // Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size, so
            // the drawable must report a positive width and height.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, because a drawable paints only within its bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

}
