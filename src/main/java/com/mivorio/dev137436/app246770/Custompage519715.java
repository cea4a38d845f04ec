/*
 * Shows one page in a WebView and decides, link by link, whether a URL loads in place or goes to
 * another app through an intent. PageWebViewClient routes navigations, tracks the page being
 * loaded in currentUrl and shows a retry dialog when that page fails. PageChromeClient answers
 * geolocation prompts. It parks the prompt in pendingLocationCallback and pendingLocationOrigin
 * while a runtime permission request runs, and onRequestPermissionsResult later resolves it. The
 * refresh menu item spins while the loading flag is set, and lifecycle callbacks forward pause and
 * resume to the WebView and the cookie sync manager.
 */
package com.mivorio.dev137436.app246770;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Custom page that shows its content in a WebView.
 */
public class Custompage519715 extends MivorioActivity
{	
	/**
	 * Fine and coarse location are always requested together, under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[]	locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };
	WebView			webView;
	MenuItem		refreshItem;
	/**
	 * -1 means no theme has been resolved yet; onCreate resolves one only while the value is still
	 * -1.
	 */
	int				themeId = -1;
	/**
	 * Holds the last URL whose load started, other than about:blank, so it still names a failed
	 * page after the error screen blanks it; Retry and refresh both reload it.
	 */
	private String	currentUrl;
	private int		lastNavigationIndex = -1;	
	/**
	 * True between onResume and onPause; the error dialog is only built while this is true.
	 */
	private boolean	resumed;
	private boolean	handleExternalSchemes = true;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created mid-load can restart
	 * the refresh spinner.
	 */
	private boolean	loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
	 * at once.
	 */
	private boolean	geolocationEnabled = false;	
	private boolean	zoomEnabled = true;
	/**
	 * Keeps a geolocation prompt open while permissions are requested; both fields are cleared
	 * once the result is delivered.
	 */
	private GeolocationPermissions.Callback	pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

    private static MivorioActivity.MivorioActivityHelper helper = 
            new MivorioActivity.MivorioActivityHelper();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on the
	 * current view. Lookup and invocation failures are swallowed, and nothing happens when webView
	 * is null, for example after the renderer died.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}  
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}		
	}

	/**
	 * Decides which navigations stay in the WebView and records the last URL it handled in
	 * lastUrl, so a later about:blank can be turned back into that URL.
	 */
	final class PageWebViewClient
			extends WebViewClient
	{
		/**
		 * Starts empty, so an about:blank that arrives before any other URL has nothing real to
		 * return to.
		 */
		String	lastUrl = "";

		private void showConnectionError(final WebView view, String failingUrl)
		{
			// Only a failure of the main page URL counts; errors for other resources with
			// different URLs are ignored. Loading about:blank hides the error page, and because
			// onPageStarted skips about:blank, currentUrl keeps the failed URL for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage519715.this);
					builder.setTitle(
						"No Internet connection");
					builder.setMessage(
						"Please check your connection and try again.");
					builder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							// Reads currentUrl when the button is pressed, so it reloads whatever
							// page was current at that moment.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
								DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns true when an activity started. Any exception shows errorMessage as a toast
		 * unless it is 0, and then returns false. lastUrl is updated before the attempt either
		 * way.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri,
				int errorMessage)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e)
			{
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(),
						errorMessage,
						Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as launchIntentWithFallback, but the intent comes from IntentHelper and the
		 * failure toast text is fixed.
		 */
		private boolean openExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.buildExternalIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * The result follows shouldOverrideUrlLoading: true means the WebView must not load the
		 * URL itself. Checks run in order: app scheme, then specific schemes, then the
		 * handleExternalSchemes catch-all. When that flag is set, the catch-all returns before the
		 * asset and about:blank branches are reached.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// An app-scheme URI is always consumed, even when opening it fails and only a toast is
			// shown.
			if (UriHelper.isAppScheme(uri)) {
				if (!IntentHelper.tryOpenUri(Custompage519715.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// ACTION_DIAL only fills in the dialer. The launch result is ignored, so a tel link
			// never loads in the page.
			if ("tel".equals(scheme))
			{
				launchIntentWithFallback(
						Intent.ACTION_DIAL, 
						IntentFactory.createUri(UriHelper.getPhoneNumber(uri), 5432), 
						R.string.dialer_not_available);
				return true;
			}
			else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(IntentFactory.createUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(
						Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(
						Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(
						Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(
						Intent.ACTION_VIEW, IntentFactory.createUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleExternalSchemes) {
				Uri fallback = null;
				String fallbackUrl = null;
				try {
					if (UriHelper.isWebUri(uri)) {
						// Do not handle web uris
						lastUrl = url;
						return false;
					}
					fallback = IntentFactory.toFallbackUri(uri);
					fallbackUrl = fallback.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
				}
				if (UriHelper.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriHelper.isWebUrl(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (fallback != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(fallback)), Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrl;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();					
				}	
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleUri = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					handleUri = "mivorio".equals(scheme) || 					
							"tel".equals(scheme) || 
							"mailto".equals(scheme) || 
							"geo".equals(scheme) || 
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);					
				}
				if (handleUri) {
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			lastUrl = url;
			return false;
		}

		/**
		 * about:blank is excluded so the error page cannot overwrite the URL that failed.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon)
		{
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clearing the action view restores the plain refresh icon that startRefreshAnimation
			// replaced.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after about:blank finishes makes canGoBack false, so the back key
			// leaves the activity rather than stepping back through the error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}			
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * On API 24 and later the request form is used; it shares handleUrl with the string form.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		/**
		 * Routes to the same handler as the older callback; the URL check inside filters out
		 * failures of anything but the current page.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url)
		{				
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Returning true keeps the app process alive after the renderer dies. webView is null
		 * afterwards, so later lifecycle callbacks must check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the dead WebView and report the crash as handled
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final class PageChromeClient
			extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size. Example: estimatedSize 5 MB sets the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
			// Allowed with retain false, so the decision is not remembered and the next request
			// prompts again.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage519715.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage519715.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before any request so the asynchronous result can resolve this exact
					// prompt.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					
					// When neither permission needs a rationale, the system request is made
					// directly. Otherwise an explanatory dialog runs first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage519715.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Custompage519715.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Custompage519715.this, locationPermissions, 1);							
						return;
					}
					
					String message = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener optionSelectListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// Cancel denies the prompt now. OK starts the system request, whose
							// result arrives in onRequestPermissionsResult.
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:									
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);									
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage519715.this, locationPermissions, 1);
								break;
							}							
						}													
					};
					DialogInterface.OnCancelListener optionSelectCancelListener = new DialogInterface.OnCancelListener()
					{
						// Dismissing the dialog by back or outside touch counts as a denial.
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};
					
					new android.support.v7.app.AlertDialog.Builder(Custompage519715.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, optionSelectListener)
							.setNegativeButton(android.R.string.cancel, optionSelectListener)
							.setOnCancelListener(optionSelectCancelListener)
							.create()
							.show();
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Swaps the refresh item for a progress layout. It does nothing until onCreateOptionsMenu has
	 * set refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	       	 
		super.onCreate(savedInstanceState);		
		if (themeId == -1) {
			themeId = ThemeResolver.resolveTheme(this);
		}

		setToolbarTitle(R.string.Custompage519715_activity_title);
        
		// The sync manager must exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);			
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()	+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);		
		}
		// All zoom settings follow zoomEnabled. On-screen controls stay hidden, so zoom is by
		// pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app by ACTION_VIEW with its MIME type. If no app takes it,
		// the URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try
		        {
		        	startActivity(intent);
		        }
		        catch (ActivityNotFoundException anfe) {
		        	IntentHelper.openUrl(webView.getContext(), url); 
		        }
		    }
		});  
		
    	// Start-page priority is a navigation-page extra, then saved WebView state, then the
    	// default content string. getStringExtra may return null, which the check below allows
    	// for.
    	String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.mivorio.dev137436.app246770.NAVIGATION_PAGE");			
		}

		if (navigationPage != null && !navigationPage.equals("")) {

			String url = "file:///android_asset/Custompage519715" + navigationPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restores what onSaveInstanceState stored, including history.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage519715_webview_content));
		}
		
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has begun, so the spinner is restarted here when
		// loading is already true.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			startRefreshAnimation();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public void onDelayedAdLoad() {		
		super.onDelayedAdLoad();
		
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.NONE);
	}

	@Override
	public void onDestroy()
	{
		// The view may already be gone if the renderer crashed, hence the null check.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key steps through WebView history first and only reaches the activity when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null) {
				// Reloading currentUrl returns to a page that failed and was blanked; reload() is
				// used only before any page has started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}	
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView through the reflective helper.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// From here until onResume, connection errors show no dialog.
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{	
		switch (requestCode)
		{
		case 1:
			// Granted only if results are non-empty and every entry is granted. Example: an empty
			// array, such as an interrupted request, denies; GRANTED plus DENIED also denies.
			if (pendingLocationCallback != null && pendingLocationOrigin != null) {
				boolean granted = grantResults.length > 0;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
				// Cleared so a later code-1 result with no pending prompt goes to the superclass.
				pendingLocationCallback = null;
				pendingLocationOrigin = null;
			}
			else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView state is what onCreate restores when there is no navigation page.
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
	}
	
	@Override
    protected boolean isDetailActivity() {
        return false;
    }
	
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage519715_activity_title);
    }
	
	@Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

	@Override
    protected boolean isParentReachable() {
        return helper.canReachParent(this, "material");
    }
	
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
