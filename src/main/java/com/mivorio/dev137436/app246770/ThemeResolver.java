package com.mivorio.dev137436.app246770;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * Finds the theme, accent colour and label the screens use.
 */
public final class ThemeResolver {

	private ThemeResolver() {
	}

	/**
	 * The theme the manifest gives the activity (or the application), else the app theme.
	 */
	public static int resolveTheme(Activity activity) {
		try {
			int theme = activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			if (theme != 0) {
				return theme;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not in the manifest: use the app theme
		}
		return R.style.AppTheme;
	}

	/**
	 * The theme's accent colour.
	 */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
			return value.data;
		}
		return context.getResources().getColor(R.color.accent);
	}

	/**
	 * The name shown for what is playing when nothing more is known: the app's label.
	 */
	public static String getLabel(Context context, int accentColor) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
