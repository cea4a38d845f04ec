package com.mivorio.dev137436.app246770;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme and screen lookups for the screens and ColumnGridLayoutManager.
 */
public final class ScreenUtils {

	private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

	private ScreenUtils() {
	}

	/**
	 * The resource a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The text colours of a style: the primary one first, then the secondary one.
	 */
	public static TypedArray getStyle(Context context, int styleResId) {
		return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
	}

	/**
	 * The style's primary text colour, or -1; the array is recycled.
	 */
	public static int getTitleColor(TypedArray style) {
		int color = style.getColor(0, -1);
		style.recycle();
		return color;
	}

	/**
	 * The style's secondary text colour, or the fallback; the array is recycled.
	 */
	public static int getBodyColor(TypedArray style, int fallback) {
		int color = style.getColor(1, fallback);
		style.recycle();
		return color;
	}

	/**
	 * Columns follow the screen width whenever that width is known.
	 */
	public static boolean shouldAdjustColumns(Context context) {
		return getScreenWidth(context) > 0;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
