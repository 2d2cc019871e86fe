/*
 * Builds one SpannableStringBuilder from segments, each carrying its own span objects. The factory
 * methods create those spans. Every span object should go into a single segment, because setting
 * the same object again moves it.
 */
package com.brivovia.payment.resource.style;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Joins pieces of text, each with its own styles, into one
 */
public class SpanStyles {

	public static class StyledSegment {
		public CharacterStyle[] styles;
		public String text;
	}

	public static CharacterStyle absoluteSize(int size) {
		return new AbsoluteSizeSpan(size);
	}

	public static CharacterStyle styleSpan(int style) {
		return new StyleSpan(style);
	}

	public static CharacterStyle colorSpan(int color) {
		return new ForegroundColorSpan(color);
	}

	public static SpannableStringBuilder combine(StyledSegment... segments) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (StyledSegment segment : segments) {
			int start = builder.length();
			builder.append(segment.text);
			for (CharacterStyle style : segment.styles) {
				// Each span covers only its own segment: "Rs " bold and then "10" coloured give
				// bold on 0–3 and colour on 3–5. EXCLUSIVE_EXCLUSIVE keeps text inserted later at
				// the edges unstyled.
				builder.setSpan(style, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
