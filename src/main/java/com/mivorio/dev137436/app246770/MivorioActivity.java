package com.mivorio.dev137436.app246770;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: applies the theme, lets the subclass set its content, sets up the
 * toolbar (title, Up to the parent screen) and hands the toolbar colours to the subclass.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final long AD_DELAY_MILLIS = 1000L;

	private final Handler handler = new Handler();
	private boolean delayedAdPosted;

	/**
	 * Tells whether a screen can go Up to its parent with the given feature; "material" is the
	 * material design toolbar and Up navigation of Android 5.0 and later.
	 */
	public static class MivorioActivityHelper {

		public boolean canReachParent(Activity activity, String feature) {
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeResolver.resolveTheme(this));
		super.onCreate(savedInstanceState);
		setContentView();

		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClass() != null);
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar has no image to take a palette from, so its own colour is the swatch; -1
		// leaves the body colour to the toolbar_theme style.
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MivorioActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
		if (!delayedAdPosted) {
			delayedAdPosted = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						onDelayedAdLoad();
					}
				}
			}, AD_DELAY_MILLIS);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * The subclass sets its layout here; onCreate calls it before the toolbar is set up.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
		setTitle(titleResId);
	}

	/**
	 * Lets a subclass that inflated its own menu say whether it handled it; the menu is shown
	 * either way.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (isDetailActivity() || parent == null) {
				onBackPressed();
			} else {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called with the toolbar's colours once the screen is built; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
	}

	/**
	 * Called once, a moment after the screen first resumes, so ads do not slow its start.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * The first screen of getParentClassNamesArray other than this one, when the parent can be
	 * reached; null otherwise.
	 */
	private Class<?> getParentClass() {
		if (!isParentReachable()) {
			return null;
		}
		for (String name : getParentClassNamesArray()) {
			if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					Log.w("MivorioActivity", "No parent screen " + name);
				}
			}
		}
		return null;
	}

	private int themeColor(int attr) {
		TypedValue value = new TypedValue();
		return getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}
}
