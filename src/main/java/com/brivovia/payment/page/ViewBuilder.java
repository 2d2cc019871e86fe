/*
 * Builds the payment screens' rows in code: a progress row, a message row, an icon-and-message row
 * and a price row, plus an asset image loader. Every builder takes the shorter side of the default
 * display as its reference and sizes margins, padding and icons through PaymentUtils.scale against
 * it. Each one assembles a RelativeLayout, white except in the progress row, then measures it
 * unconstrained and pins its height to the measured value. The message and price rows stack a
 * divider from DrawableFactory beneath it inside a vertical container.
 */
package com.brivovia.payment.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.resource.LanguageLoader;
import com.brivovia.payment.resource.style.DrawableFactory;
import com.brivovia.payment.resource.style.PayColors;
import com.brivovia.payment.device.PaymentUtils;

import java.io.InputStream;

public class ViewBuilder {
	
	
	/**
	 * build the progress view which usually display when progressing.
	 * 
	 * @param activity context used to create the views
	 * @return the progress view
	 */
	public static View buildProgressView(Context activity) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		// Taking the shorter side makes sizes the same in portrait and landscape; 1080x1920 and
		// 1920x1080 both give 1080.
		height = width > height ? height : width;
		
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout contentLayout = new RelativeLayout(activity);
		contentLayout.setLayoutParams(contentParams);
		contentLayout.setPadding(0, 0 , 0, PaymentUtils.scale(15, height));
		contentLayout.setGravity(Gravity.CENTER);
		{
			RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			LinearLayout centerLayout = new LinearLayout(activity);
			centerLayout.setLayoutParams(centerParams);
			centerLayout.setOrientation(LinearLayout.HORIZONTAL);
			centerLayout.setGravity(Gravity.CENTER);
			{
				//icon
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(PaymentUtils.scale(53, height), PaymentUtils.scale(53, height));
				// The icon box is a square scaled from 53 and the asset is center-cropped into it,
				// then themed by DrawableFactory.applyTheme; a failed load passes null and leaves
				// the image empty.
				ImageView iconView = new ImageView(activity);
				iconView.setLayoutParams(iconParams);
				iconView.setScaleType(ScaleType.CENTER_CROP);
				// This asset name does not end in ".9.png", so loadAssetDrawable returns a plain
				// BitmapDrawable for it.
				iconView.setImageDrawable(loadAssetDrawable(activity, "uc.9game.process.png"));
				DrawableFactory.applyTheme(iconView);
				centerLayout.addView(iconView);
				
				//progress text
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textParams.setMargins(PaymentUtils.scale(10, height), 0, 0, 0);
				TextView textView = new TextView(activity);
				textView.setText(LanguageLoader.getString("progressText"));
				textView.setTextColor(PayColors.mainTextColor);
				// Text size is a fixed 18.5 in scaled pixels, the TextView default unit, and is
				// not derived from the screen height like the margins.
				textView.setTextSize(18.5f);
				textView.setLayoutParams(textParams);
				centerLayout.addView(textView);
			}
			contentLayout.addView(centerLayout);
		}
		// measure(0, 0) passes UNSPECIFIED specs, so the layout reports its natural wrapped
		// height, which then replaces WRAP_CONTENT as a fixed height; the width stays
		// MATCH_PARENT.
		contentLayout.measure(0, 0);
		contentParams.height = contentLayout.getMeasuredHeight();
		contentLayout.setLayoutParams(contentParams);
		return contentLayout;
	}
	
	
	/**
	 * build a message row followed by a divider.
	 * 
	 * @param activity context used to create the views
	 * @param message text to show, hidden when null or empty
	 * @return the container holding the message row and the divider
	 */
	public static LinearLayout buildMessageView(Context activity, String message) {
		
		// This vertical container is what is returned, not the content row, so callers get the row
		// and its divider as one view.
		LinearLayout container = new LinearLayout(activity);
		
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		height = width > height ? height : width;
		
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout contentLayout = new RelativeLayout(activity);
		
		{
			contentLayout.setLayoutParams(contentParams);
			contentLayout.setBackgroundColor(Color.WHITE);
			contentLayout.setPadding(0, 0 , 0, PaymentUtils.scale(15, height));
			contentLayout.setGravity(Gravity.CENTER);
			
			{
				RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Unlike the progress row, the text block gets a top margin scaled from 15, the
				// same scale as the row's bottom padding.
				centerParams.setMargins(0, PaymentUtils.scale(15, height), 0, 0);
				centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				LinearLayout centerLayout = new LinearLayout(activity);
				centerLayout.setLayoutParams(centerParams);
				centerLayout.setOrientation(LinearLayout.VERTICAL);
				
				{
					TextView messageView = new TextView(activity);
					
					// equalsIgnoreCase against "" is true only for an empty string, so this is a
					// null-or-empty test; a GONE view takes no space, and the measured height then
					// comes from padding and margin alone.
					if(message == null || "".equalsIgnoreCase(message)) {
						messageView.setVisibility(View.GONE);
					} else {
						messageView.setText(message);
						messageView.setVisibility(View.VISIBLE);
					}
					messageView.setTextColor(PayColors.mainTextColor);
					messageView.setTextSize(18.5f);
					centerLayout.addView(messageView);
				}
				
				contentLayout.addView(centerLayout);
			}
			
			container.addView(contentLayout);
		}
		
		{
			container.addView(DrawableFactory.createDivider(activity));
		}
		
		// Only contentLayout is measured, so the divider added above does not count toward the
		// pinned height.
		contentLayout.measure(0, 0);
		contentParams.height = contentLayout.getMeasuredHeight();
		contentLayout.setLayoutParams(contentParams);
		
		return container;
	}
	
	/**
	 * Same layout as the progress row, but with a caller-supplied drawable and message, a white
	 * background and no theme applied to the icon; unlike buildMessageView it adds no divider.
	 */
	public static LinearLayout buildIconMessageView(Context activity, String message, Drawable drawable) {
		LinearLayout container = new LinearLayout(activity);
		
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		height = width > height ? height : width;
		
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout contentLayout = new RelativeLayout(activity);
		
		{
			contentLayout.setLayoutParams(contentParams);
			contentLayout.setBackgroundColor(Color.WHITE);
			contentLayout.setPadding(0, 0 , 0, PaymentUtils.scale(15, height));
			contentLayout.setGravity(Gravity.CENTER);
			{
				RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				LinearLayout centerLayout = new LinearLayout(activity);
				centerLayout.setLayoutParams(centerParams);
				centerLayout.setOrientation(LinearLayout.HORIZONTAL);
				centerLayout.setGravity(Gravity.CENTER);
				{
					//icon
					LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(PaymentUtils.scale(53, height), PaymentUtils.scale(53, height));
					ImageView iconView = new ImageView(activity);
					iconView.setLayoutParams(iconParams);
					// A null drawable leaves the icon box empty but still sized, so the text keeps
					// its offset.
					iconView.setImageDrawable(drawable);
					centerLayout.addView(iconView);
					
					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textParams.setMargins(PaymentUtils.scale(10, height), 0, 0, 0);
					
					TextView messageView = new TextView(activity);
					messageView.setLayoutParams(textParams);
					if(message == null || "".equalsIgnoreCase(message)) {
						messageView.setVisibility(View.GONE);
					} else {
						messageView.setText(message);
						messageView.setVisibility(View.VISIBLE);
					}
					messageView.setTextColor(PayColors.mainTextColor);
					messageView.setTextSize(18.5f);
					centerLayout.addView(messageView);
				}
				
				contentLayout.addView(centerLayout);
			}
			
			container.addView(contentLayout);
		}
		
		contentLayout.measure(0, 0);
		contentParams.height = contentLayout.getMeasuredHeight();
		contentLayout.setLayoutParams(contentParams);
		return container;

	}
	
	
	/**
	 * build a row with a title, a description and a price tag, followed by a divider.
	 * @param activity context used to create the views
	 * @param leftText title text, hidden when null or empty
	 * @param desText description text, hidden when null or empty
	 * @param rightText price text, hidden when null or empty
	 * @return the container holding the row and the divider
	 */
	@SuppressLint("NewApi")
	public static LinearLayout buildPriceRow(Context activity, String leftText, String desText, String rightText) {
		
		LinearLayout container = new LinearLayout(activity);
		
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		int width = windowManager.getDefaultDisplay().getWidth();
		int height = windowManager.getDefaultDisplay().getHeight();
		height = width > height ? height : width;
		
		container.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout contentLayout = new RelativeLayout(activity);
		{
			contentLayout.setLayoutParams(contentParams);
			contentLayout.setBackgroundColor(Color.WHITE);
			contentLayout.setPadding(0, 0 , 0, PaymentUtils.scale(4,height));
			{
				//content
				RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The title block fills the width from a left margin scaled from 35; the price tag
				// is added after it, so the tag draws on top of a long title at the right edge.
				centerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				centerParams.setMargins(PaymentUtils.scale(35,height), PaymentUtils.scale(6, height), 0, 0);
				LinearLayout leftContentLayout = new LinearLayout(activity);
				leftContentLayout.setLayoutParams(centerParams);
				leftContentLayout.setOrientation(LinearLayout.VERTICAL);
				{
					TextView messageView = new TextView(activity);
					if(leftText == null || "".equalsIgnoreCase(leftText)) {
						messageView.setVisibility(View.GONE);
					} else {
						messageView.setText(leftText);
						messageView.setVisibility(View.VISIBLE);
					}
					messageView.setTextColor(PayColors.mainTextColor);
					messageView.setTextSize(18.5f);
					leftContentLayout.addView(messageView);
				}
				{
					TextView messageView = new TextView(activity);
					if(desText == null || "".equalsIgnoreCase(desText)) {
						messageView.setVisibility(View.GONE);
					} else {
						messageView.setText(desText);
						messageView.setVisibility(View.VISIBLE);
					}
					// The description uses the secondary text color but the same 18.5 size as the
					// title.
					messageView.setTextColor(PayColors.subTextColor);
					messageView.setTextSize(18.5f);
					leftContentLayout.addView(messageView);
				}
				contentLayout.addView(leftContentLayout);
				
				//right texts
				TextView rightTextView = new TextView(activity);
				
				if(rightText == null || "".equalsIgnoreCase(rightText)) {
					rightTextView.setVisibility(View.GONE);
				} else {
					rightTextView.setText(rightText);
					rightTextView.setVisibility(View.VISIBLE);
				}
				
				rightTextView.setTextSize(21);
				rightTextView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
				// This padding is there for the measurement two lines down, so the tag's height
				// includes top and bottom space scaled from 5; it is replaced after the size is
				// fixed.
				rightTextView.setPadding(0, PaymentUtils.scale(5, height), PaymentUtils.scale(2, height), PaymentUtils.scale(5, height));
				// White text relies on the price-tag image behind it, since the row itself is
				// white.
				rightTextView.setTextColor(Color.WHITE);
				rightTextView.measure(0, 0);
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);
				// 35 dp in pixels, or 35 raw pixels when density is not positive; with density 2.0
				// and a measured text width of 80, the tag width is 80 + 70 = 150.
				int rightMarginWith = metrics.density > 0 ? (int) (35 * metrics.density) : 35;
				int calculatedWidth = rightTextView.getMeasuredWidth() + rightMarginWith;
				int calculatedHeight = rightTextView.getMeasuredHeight();
				
				RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(calculatedWidth, calculatedHeight);
				rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
				rightTextView.setLayoutParams(rightParams);
				// Replaces the measurement padding, so only a right inset scaled from 5 remains
				// and the right-aligned, vertically centered text stays off the tag's right edge.
				rightTextView.setPadding(0, 0, PaymentUtils.scale(5, height), 0);
				// setBackgroundDrawable accepts null, so a failed asset load leaves the tag
				// without an image instead of throwing.
				rightTextView.setBackgroundDrawable(loadAssetDrawable(activity, "uc.9game.icon_price.png"));
				contentLayout.addView(rightTextView);
			}
			container.addView(contentLayout);
		}
		
		{
			container.addView(DrawableFactory.createDivider(activity));
		}
		
		contentLayout.measure(0, 0);
		contentParams.height = contentLayout.getMeasuredHeight();
		contentLayout.setLayoutParams(contentParams);
		
		return container;
	
	}
	
	/**
	 * Opens the asset and decodes it, then wraps it as a nine-patch built from the bitmap's own
	 * chunk when the path ends in ".9.png", or as a BitmapDrawable otherwise. Any exception is
	 * printed and null is returned, so callers must accept a null drawable.
	 */
	public static Drawable loadAssetDrawable(Context ctx, String path){
        Drawable d = null;
        try {
            InputStream in = ctx.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if(path.endsWith(".9.png")){
                byte[] chunk = bitmap.getNinePatchChunk();
                // The empty Rect gives the nine-patch zero padding.
                d = new NinePatchDrawable(bitmap,chunk,new Rect(),null);
            } else {
                d = new BitmapDrawable(bitmap);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return d;
        
    }
	
	
}
