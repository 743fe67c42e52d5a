/*
 * Shows text in the Arial face loaded from the app's assets and keeps whatever bold or italic
 * style the view already had.
 */
package com.fn.kincir.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the Arial font (assets/fonts/Arial.ttf), keeping the style set in XML.
 */
public class ArialText extends TextView {

	/**
	 * This is shared by all ArialText views, and the first view created loads it once.
	 */
	private static Typeface typeface;

	public ArialText(Context context) {
		super(context);
		init(context);
	}

	public ArialText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ArialText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Arial.ttf");
		}
		// The current style is reapplied with the new face, and a view without a typeface yet gets
		// NORMAL.
		setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
	}
}
