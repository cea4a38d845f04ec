package com.mivorio.dev137436.app246770;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad and keeps the ad
 * container out of the way, so that the screens run without it.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void load(Activity activity, LinearLayout container) {
		load(activity, container, AdSettings.AdPlacement.NONE);
	}

	public static void load(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
