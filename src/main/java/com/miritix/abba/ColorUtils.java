/*
 * Reads colours and resource ids from a context's theme by resolving one attribute at a time, and
 * wraps a context in another theme; a theme id got from getThemeResourceId can go to
 * createThemedContext, whose result then feeds the colour look-ups.
 */
package com.miritix.abba;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Colour look-ups in a context's theme. */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The colour the theme gives the attribute (the default colour of a colour list), 0 if none. */
	public static int getThemeColor(Context context, int attr) {
		// The array holds only the one attribute, so its value sits at index 0; the finally block
		// recycles the array even when the look-up throws.
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The resource the theme's attribute points to (such as a theme), 0 if none. */
	public static int getThemeResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The context with the theme laid over its own. */
	public static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text colour: the colour drawn on the theme's background. */
	public static int getPrimaryColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the given colour when the theme has none. */
	public static int getSecondaryColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		try {
			// The second argument is what getColor returns when the attribute has no value.
			return values.getColor(0, color);
		} finally {
			values.recycle();
		}
	}
}
