/*
 * Hosts one WebView screen: onCreate configures the view's settings, a download listener and two
 * inner clients, then loads a page chosen from an intent extra, from saved state or from a string
 * resource. WebClient tracks page loads, setting the shared loading flag and currentUrl that drive
 * the toolbar refresh spinner and the refresh menu item. Its handleUrl routes link clicks by
 * scheme to outside apps. ChromeClient answers geolocation prompts, keeping the callback and
 * origin in fields until onRequestPermissionsResult or a dialog resolves them. The lifecycle
 * methods pause and resume the WebView and cookie syncing, and resumed decides whether the offline
 * dialog may appear.
 */
package com.mivorio.dev842139.app982428;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68685 extends MivorioActivity {
	/**
	 * -1 means the id has not been fetched yet; onCreate fills it from AdConfig only while it
	 * still holds -1.
	 */
	int appLabelId = -1;

	private static ParentHelper parentChecker = new ParentHelper();

	/**
	 * Both location permissions are requested together, and their result comes back to
	 * onRequestPermissionsResult under LOCATION_PERMISSION_TAG.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]
			{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static final int LOCATION_PERMISSION_TAG = 1;

	MenuItem refreshItem;

	WebView webView;

	/**
	 * The URL of the last page load that started, excluding about:blank; refresh, Retry and the
	 * error check in showOfflineDialog all rely on it.
	 */
	private String currentUrl;
	private int pendingIndex = -1;
	/**
	 * Selects between the two routing branches in handleUrl: when true, non-internal links go to
	 * outside apps, and sms/smsto are no longer handled by their own branch.
	 */
	private boolean externalLinks = false;
	/**
	 * Set true when a page starts and false when it finishes; onCreateOptionsMenu reads it so a
	 * menu built mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * When false, the WebView's geolocation setting stays off and every page prompt is denied in
	 * ChromeClient.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Hold one pending page geolocation prompt across the asynchronous permission request; they
	 * are cleared once the grant result answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; showOfflineDialog shows its dialog only while this holds.
	 */
	private boolean resumed;

	/**
	 * Invokes a public no-argument WebView method by name through reflection. It does nothing if
	 * webView is null, and any lookup, access or invocation exception is swallowed, so the callers
	 * never fail here.
	 */
	private void callWebViewMethod(String name){
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException ignore) {
				// No such method
			} catch (IllegalAccessException ignore) {
				// Illegal Access
			} catch (InvocationTargetException ignore) {
				// Invocation Target Exception
			}
		}
	}

	/**
	 * Replaces the refresh item's view with the progress layout; onPageFinished restores it by
	 * setting the view to null. If the menu is not built yet, onCreateOptionsMenu catches up
	 * through loading.
	 */
	protected final void startRefreshSpinner() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68685_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appLabelId == -1)
			appLabelId = AdConfig.getAppLabelId(this);

		setToolbarTitle(R.string.Facebook68685_activity_title);

		// Required before CookieSyncManager.getInstance()
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and later, where these
		// WebSettings and CookieManager methods exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		// Built-in zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden, so
		// pinch gestures work without the overlay controls.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled );
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not saved by the WebView. The URL and MIME type go out as an ACTION_VIEW
		// intent; if no app takes the typed intent, the bare URL is retried through
		// IntentHelper.openUrl, and a toast appears only if that fails as well.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.mivorio.dev842139.app982428.NAVIGATION_PAGE");

		if ((page != null) && (!page.equals(""))) {
			String url = "file:///android_asset/Facebook68685" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook68685_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so WebClient can toggle the spinner on this item later.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			startRefreshSpinner();
		}

		return super.onCreateOptionsMenu(menu);
	}



	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView's history and falls through to the default handling
		// only when there is none. The null check covers the time after onRenderProcessGone has
		// destroyed the view.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh){
			// Refresh button clicked
			if (webView != null) {
				// currentUrl is loaded rather than calling reload() because after a failure the
				// view shows about:blank, which reload() would only reload again.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused through reflection, cookie syncing stops, and resumed is cleared
		// so that no offline dialog opens while the screen is paused.
		callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSION_TAG:
				// Handled here only while a geolocation prompt is pending; otherwise control falls
				// through to super. Access is granted only when the results are non-empty and
				// every entry is granted, so an empty array counts as a denial. The fields are
				// cleared so that a later result cannot answer a prompt that was already settled.
				if (geoCallback != null && geoOrigin != null) {
					boolean all = false;
					if (grantResults.length > 0) {
						all = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								all = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, all, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// fall through
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: the WebView resumes, cookie syncing restarts, and the offline dialog is
		// allowed again.
		callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's back/forward state goes into the same bundle that onCreate restores when
		// no navigation extra is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}



	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient {


		private ChromeClient() { }

		/**
		 * currentQuota and totalUsedQuota are ignored; e.g. an estimatedSize of 3,000,000 bytes
		 * sets a quota of 6,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
													long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * There are three outcomes: the feature is disabled, so deny; both permissions are already
		 * granted, so allow; otherwise the prompt is stored and a runtime request follows,
		 * sometimes after a rationale dialog. In every invoke the third argument is false, so the
		 * WebView does not retain the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Geolocation is disabled
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(Facebook68685.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Facebook68685.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Already allowed
				callback.invoke(origin, true, false);
			} else {
				// Stored before any dialog or request so that whichever path finishes later can
				// answer this same prompt.
				geoCallback = callback;
				geoOrigin = origin;
				// The rationale appears when the system reports it for either permission. OK
				// starts the request, while Cancel and dismissing the dialog deny the prompt; the
				// neutral case does nothing.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68685.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Facebook68685.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request permission
									ActivityCompat.requestPermissions(Facebook68685.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_TAG);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;

								case DialogInterface.BUTTON_NEUTRAL:
								default:
									break;
							}
						}
					};
					new AlertDialog.Builder(Facebook68685.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialogInterface) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							})
							.create().show();
				} else {
					ActivityCompat.requestPermissions(Facebook68685.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_TAG);
				}
			}
		}
	}

	/**
	 * Routes navigations and reacts to page start, finish, errors and renderer loss, sharing
	 * loading, currentUrl and the spinner with the activity.
	 */
	final class WebClient extends WebViewClient {
		/**
		 * The last URL handed to the WebView or sent out as an intent; the about:blank case in
		 * handleUrl replays it.
		 */
		private String lastLoadedUrl = "";


		private WebClient() { }

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state set in onPageStarted and restores the normal refresh icon.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);

			// Sync with permanent storage
			CookieSyncManager.getInstance().sync();

			// If we navigate to "about:blank" then clear the history
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that after showOfflineDialog blanks the page, currentUrl
			// still holds the real page for Refresh and Retry.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startRefreshSpinner();
		}

		@Override
		public void onReceivedError(WebView view, int code, String description, String failedUrl) {
			// This older overload and the request-based one both go to showOfflineDialog, which
			// decides whether the failure concerns the main page.
			showOfflineDialog(view, failedUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The renderer process is gone
			if (webView != null) {
				// Once the renderer is gone, the WebView cannot be reused, so it is destroyed and
				// nulled, and the other handlers check for null. Returning true reports the crash
				// as handled, so the app process is not killed with it.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		private void showOfflineDialog(WebView view, String failedUrl) {
			// Acts only when the failed URL equals the current page. The page is blanked before
			// the resumed check, so a failure while paused still hides the content but shows no
			// dialog.
			if ((currentUrl != null) && (currentUrl.equals(failedUrl))) {
            	// Hide the failed page content
				final WebView final_view = view;
				view.loadUrl("about:blank");

				if (!resumed || isFinishing())
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68685.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				// Retry works because currentUrl still names the failed page; onPageStarted never
				// records about:blank.
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null)
							final_view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL cancels the navigation, and that value is recorded as the last
			// URL.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the app has consumed the navigation and false to let the WebView load
		 * it. The checks run in order: mivorio URIs, tel, sms/smsto (only when externalLinks is
		 * false), mailto, geo, market, vnd.youtube, then the externalLinks branch, and finally the
		 * about:blank recovery.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isMivorioUri(uri)) {
				if (!IntentHelper.openUri(Facebook68685.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// Dial: tel:
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.build(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Text message: sms: smsto:
				openInExternalApp(IntentFactory.build(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				// Email: mailto:
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
					// Geo location: geo:
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				// Market: market:
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				// YouTube : vnd.youtube:
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Internal URIs load in the WebView. Any other URI is converted and opened outside. If
			// an exception occurs, a toast is shown and the navigation is still cancelled, and
			// only a successful conversion (uri2 non-null) records the converted URL.
			if (externalLinks) {
				Uri uri2 = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}
					uri2 = IntentFactory.toExternalUri(uri);
					url = uri2.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = url;
					return true;
				} catch (Exception ignored) {
					if (UriUtils.isInternalUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (uri2 != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri2)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
						return true;
					} else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else {
				// This asset URL loads directly, and lastLoadedUrl keeps its previous value.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// For example, if lastLoadedUrl is "tel:123", it is sent to the dialer again
				// through a recursive handleUrl call; an http URL is simply reloaded.
				if ("about:blank".equalsIgnoreCase(url)) {
					// Go back to the last loaded url, or hand it to an outside application if it has an app scheme
					Uri appUri = Uri.parse(lastLoadedUrl);
					boolean appUrl = false;
					if (appUri != null) {
						scheme = appUri.getScheme();
						appUrl = ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
								"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) || "smsto".equals(scheme));
					}
					if (appUrl)
						// Send intent to application
						handleUrl(view, appUri);
					else
						// Reload the URL
						view.loadUrl(lastLoadedUrl);

					return true;
				}
			}
			// An ordinary URL is recorded and left for the WebView to load.
			lastLoadedUrl = url;
			return false;
		}

		/**
		 * Despite the parameter name, every intent scheme uses this helper. The URI is recorded
		 * before launching, so the about:blank recovery can replay it. Any launch exception shows
		 * msgId as a toast (unless it is 0) and returns false.
		 */
		private boolean startIntentWithFallback(String action, Uri telUri, int msgId) {
			lastLoadedUrl = telUri.toString();
			try {
				Intent i = new Intent(action, telUri);
				startActivity(i);
			} catch (Exception e) {
				if (msgId != 0)
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * The intent comes from IntentHelper.buildIntent with the scheme, and any failure shows
		 * the generic no-app toast.
		 */
		private boolean openInExternalApp(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
      try {
				Intent i = IntentHelper.buildIntent(uri, scheme);
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
      return true;
		}
	}
}
