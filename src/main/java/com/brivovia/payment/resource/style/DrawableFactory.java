/*
 * Builds the rounded, bordered and state-dependent backgrounds used by the pay pages. It also
 * builds an icon overlay, a one-pixel divider and an accent tint. normalBackground and
 * pressedBackground differ only in fill colour, and they are meant to be combined through
 * createStateDrawable. Each call returns a new drawable, so drawables are never shared between
 * views.
 */
package com.brivovia.payment.resource.style;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Backgrounds of the pay pages and dialogs
 */
public class DrawableFactory {

	public static Drawable createRoundRectDrawable(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	public static Drawable createBorderedDrawable(int fillColor, int borderColor, int borderWidth, int radius) {
		// The cast holds because createRoundRectDrawable always returns a GradientDrawable.
		GradientDrawable drawable = (GradientDrawable) createRoundRectDrawable(fillColor, radius);
		drawable.setStroke(borderWidth, borderColor);
		return drawable;
	}

	public static Drawable normalBackground() {
		return createBorderedDrawable(PayColors.BACKGROUND, 0xffcfcfcf, 1, 4);
	}

	public static Drawable pressedBackground() {
		return createBorderedDrawable(PayColors.titleBackgroundColor, 0xffcfcfcf, 1, 4);
	}

	public static Drawable createStateDrawable(Drawable normal, Drawable pressed) {
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so the pressed state must come before
		// the empty set, which matches every state.
		drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	/** background with the icon at its right end, in a square of the given size */
	public static Drawable createIconBackground(Drawable background, Drawable icon, int width, int size) {
		LayerDrawable drawable = new LayerDrawable(new Drawable[] {background, icon});
		// Layer 1 is the icon; layer size and gravity setters need API level 23.
		drawable.setLayerGravity(1, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// The icon is a square of the smaller of size and width; width 30 with size 48 gives
		// 30×30.
		drawable.setLayerSize(1, Math.min(size, width), Math.min(size, width));
		return drawable;
	}

	public static View createDivider(Context context) {
		View divider = new View(context);
		// The divider is one pixel tall across the parent's full width; these are LinearLayout
		// params, so the parent should be a LinearLayout.
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		divider.setBackgroundColor(0xffcfcfcf);
		return divider;
	}

	public static void applyTheme(ImageView view) {
		// SRC_IN keeps the image's alpha and replaces its colour with the accent colour.
		view.setColorFilter(PayColors.ACCENT, PorterDuff.Mode.SRC_IN);
	}
}
