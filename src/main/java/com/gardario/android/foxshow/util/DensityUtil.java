/*
 * Converts dp to px and px to dp or sp from the display metrics, rounding half up by adding 0.5
 * before the int cast.
 */
package com.gardario.android.foxshow.util;

import android.content.Context;

public class DensityUtil {
	/**
	 * Read on first use and cached, with zero meaning not yet read; e.g. density 2.0 turns 10.3 dp
	 * into 21 px.
	 */
	private static float density;

	public static int dpToPx(Context context, float dp) {
		if (density == 0)
			density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
		if (density == 0)
			density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	public static int pxToSp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
