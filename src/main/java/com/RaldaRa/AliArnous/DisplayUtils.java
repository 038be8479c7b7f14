package com.RaldaRa.AliArnous;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Display helpers for the adaptive grid.
 */
public final class DisplayUtils {

	// key of the user's adaptive grid setting in the default shared preferences
	public static final String PREF_ADAPTIVE_GRID = "adaptive_grid";

	private DisplayUtils() {
	}

	// whether the user turned the adaptive grid on
	public static boolean isAdaptiveGridEnabled(Context context) {
		// False while the user has never set it.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_GRID, false);
	}

	// the display's shorter side in pixels: the width of an upright phone
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: 1080x1920 gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
