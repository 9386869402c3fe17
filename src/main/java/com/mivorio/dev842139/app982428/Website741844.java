/*
 * Hosts a WebView screen inside the app's activity base class. onCreate configures the view and
 * attaches two clients: a PageClient that sends each navigated URL either to the WebView or to an
 * external app by scheme, and a PermissionChromeClient that answers page geolocation prompts. Both
 * clients share state with the activity through its fields. lastUrl, loading and resumed drive the
 * refresh icon and the offline retry dialog. pendingGeoCallback and pendingGeoOrigin carry a
 * geolocation prompt across the runtime permission request until onRequestPermissionsResult
 * answers it. Lifecycle callbacks forward pause and resume to the WebView, toggle cookie syncing,
 * and save and restore its state.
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
import android.view.MenuItem;
import android.view.View;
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

public class Website741844 extends MivorioActivity {
    /**
     * Shared by all instances and used only by isParentReachable, with the key "material".
     */
    private static MivorioActivity.ParentHelper materialChecker = new MivorioActivity.ParentHelper();
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * URL of the most recent page start other than about:blank. Refresh and the error retry reload
     * it, and handleLoadError compares failing URLs against it.
     */
    private String lastUrl;
    WebView webView;
    int appLabelId = -1;
    /**
     * True only between onResume and onPause; it keeps the error dialog from showing while the
     * activity is not in the foreground.
     */
    private boolean resumed;
    private int lastRequestCode = -1;
    /**
     * When true, sms/smsto links skip their own branch in handleUrl, and unmatched URLs go through
     * the external-resolver branch instead of loading in the WebView.
     */
    private boolean useAppResolver = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still show
     * progress.
     */
    private boolean loading;
    /**
     * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate, so they change together.
     */
    private boolean zoomEnabled = true;
    /**
     * Held only while a rationale dialog or permission request is outstanding; both pending fields
     * are set together.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public Website741844() {
        this.loading = false;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method, an access failure or an exception thrown inside the method are all swallowed. A null
     * webView, as after a renderer crash, makes the call a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }
        try {
            Method m = WebView.class.getMethod(methodName);
            try {
                m.invoke(webView);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Swaps the refresh item for a progress layout; onPageFinished restores it by clearing the
     * action view.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website741844_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clients and settings are all applied before the first load call so the first page already
     * uses them. The content source is picked in this order: a NAVIGATION_PAGE extra, then saved
     * state, then the default URL resource.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app label id is fetched only while it still has the unset value -1.
        if (this.appLabelId == -1) {
            this.appLabelId = AdConfig.getAppLabelId(this);
        }
        setToolbarTitle(R.string.Website741844_activity_title);
        // onPause, onResume and onPageFinished call CookieSyncManager.getInstance, which requires
        // this createInstance call first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Example: for package name p.q the path is /data/data/p.q/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-view third-party cookies exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Zoom stays built in but the on-screen buttons are hidden, so only pinch zoom remains.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to an activity that views the URL with its MIME type. If none
        // matches, IntentHelper.openUrl is tried, and if that also finds no handler a toast is
        // shown.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website741844.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Website741844.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app982428.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Website741844" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website741844_webview_content));
        }
        // The same ad call repeats in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.BOTTOM, true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may start before the menu exists; this shows the progress view that onPageStarted
        // could not set.
        if (this.loading) {
            refreshMenuIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * currentUrl records the last URL this client decided on, so a later about:blank navigation
     * can re-dispatch it.
     */
    final class PageClient extends WebViewClient {
        String currentUrl;

        PageClient() {
            this.currentUrl = "";
        }

        /**
         * The API 24+ overload passes the request's Uri to the same handler as the string
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing, and currentUrl takes
            // that value.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true when the WebView must not load the URL itself and false when it should. The
         * order of the checks decides which branch wins. mailto, geo, market and vnd.youtube come
         * before the resolver branch, so they are handled here whatever useAppResolver is set to.
         */
        private boolean handleUrl(WebView view, Uri data) {
            String scheme = data.getScheme();
            String url_string = data.toString();
            // mivorio: links are checked before any scheme test, so they never reach the per-scheme
            // branches.
            if (UriUtils.isMivorioUri(data)) {
                if (!IntentHelper.openUri(Website741844.this, data)) {
                    Toast.makeText(Website741844.this.getApplicationContext(), Website741844.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = data.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The link is converted to a dial URI and started with ACTION_DIAL, which opens
                // the dialer without placing the call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.build(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website741844.this.useAppResolver && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternal(IntentFactory.build(data, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.build(data, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.build(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.build(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.build(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website741844.this.useAppResolver) {
                String uri = null;
                Uri converted_uri = null;
                try {
                    if (UriUtils.isInternalUri(data)) {
                        this.currentUrl = url_string;
                        return false;
                    }
                    converted_uri = IntentFactory.toExternalUri(data);
                    uri = converted_uri.toString();
                    try {
                        // A missing handler is caught here, so the user gets a toast and the URL
                        // is still consumed. Other exceptions go to the outer catch.
                        IntentHelper.openUrl(view.getContext(), uri);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Website741844.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = uri;
                    return true;
                } catch (Exception e3) {
                }
                // Reached only after an exception. A converted_uri that is not null means the
                // conversion succeeded and the failure came later, so the converted form is shown.
                if (UriUtils.isInternalUri(data)) {
                    Toast.makeText(Website741844.this.getApplicationContext(), Website741844.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(data))}), Toast.LENGTH_SHORT).show();
                    this.currentUrl = url_string;
                    return true;
                } else if (converted_uri != null) {
                    Toast.makeText(Website741844.this.getApplicationContext(), Website741844.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(converted_uri)}), Toast.LENGTH_SHORT).show();
                    this.currentUrl = uri;
                    return true;
                } else {
                    Toast.makeText(Website741844.this.getApplicationContext(), Website741844.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(data)}), Toast.LENGTH_SHORT).show();
                    this.currentUrl = url_string;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url_string)) {
                return false;
            } else {
                // Every other URL except about:blank loads in the view and becomes currentUrl.
                if (!"about:blank".equalsIgnoreCase(url_string)) {
                    this.currentUrl = url_string;
                    return false;
                }
                // Re-dispatch the URL that preceded about:blank
                Uri previous = Uri.parse(this.currentUrl);
                boolean external = false;
                if (previous != null) {
                    String previousScheme = previous.getScheme();
                    // The schemes listed here mirror the external branches above, so only URLs
                    // that were sent out are re-dispatched.
                    external = "mivorio".equals(previousScheme) || "tel".equals(previousScheme)
                            || "mailto".equals(previousScheme) || "geo".equals(previousScheme)
                            || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }
                if (external) {
                    handleUrl(view, previous);
                } else {
                    view.loadUrl(this.currentUrl);
                }
                return true;
            }
        }

        /**
         * Acts only when the failing URL is the page last started, so errors for other resources
         * are ignored. The content is replaced with about:blank, and the dialog appears only while
         * the activity is resumed and not finishing. Retry works because onPageStarted never
         * overwrites lastUrl with about:blank.
         */
        private void handleLoadError(WebView view, String failingUrl) {
            if (Website741844.this.lastUrl != null && Website741844.this.lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Website741844.this.resumed && !Website741844.this.isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Website741844.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Website741844.this.lastUrl != null) {
                                view.loadUrl(Website741844.this.lastUrl);
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failed page in lastUrl for refresh and retry.
            if (!url.equals("about:blank")) {
                Website741844.this.lastUrl = url;
            }
            Website741844.this.loading = true;
            Website741844.this.refreshMenuIcon();
        }

        public final void onPageFinished(WebView view, String url) {
            Website741844.this.loading = false;
            if (Website741844.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website741844.this.refreshItem, null);
            }
            // Pushes cookies from this load to storage at the end of every page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history after the blank error page means Back does not step into it.
                view.clearHistory();
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * currentUrl is recorded before the attempt, so it is set even when the launch fails. The
         * scheme passed as the second argument goes to IntentHelper.buildIntent. Any exception
         * shows the generic toast and returns false.
         */
        private boolean launchExternal(Uri data, String intent) {
            this.currentUrl = data.toString();
            try {
                Intent launchIntent = IntentHelper.buildIntent(data, intent);
                Website741844.this.startActivity(launchIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website741844.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The first argument is the intent action. A failureStringId of 0 suppresses the toast.
         * Any launch exception makes the result false.
         */
        private boolean startIntent(String intent, Uri data, int failureStringId) {
            this.currentUrl = data.toString();
            boolean result = true;
            try {
                Website741844.this.startActivity(new Intent(intent, data));
            } catch (Exception e) {
                if (failureStringId != 0) {
                    Toast.makeText(Website741844.this.getApplicationContext(), failureStringId, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * The WebView is destroyed and nulled. Returning true tells the system the crash was
         * handled, so the app process is not killed. The null checks in onKeyDown, refresh, save
         * state and invokeWebViewMethod depend on this.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Website741844.this.webView != null) {
                Website741844.this.webView.destroy();
                Website741844.this.webView = null;
            }
            return true;
        }
    }

    final class PermissionChromeClient extends WebChromeClient {
        PermissionChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * There are three outcomes: the feature is off, so deny; both permissions are granted, so
         * allow; otherwise the answer is deferred to a permission request. The last argument false
         * means the WebView does not remember the decision.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!Website741844.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Website741844.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website741844.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before any dialog or request so the listeners and
                // onRequestPermissionsResult can answer the page later.
                Website741844.this.pendingGeoCallback = callback;
                Website741844.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website741844.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website741844.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = Website741844.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onReason = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Positive asks for the permissions; negative denies the page.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website741844.this.pendingGeoCallback.invoke(Website741844.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website741844.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with Back or a tap outside denies the page, the same
                    // as the negative button.
                    DialogInterface.OnCancelListener onDialogCanceled = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Website741844.this.pendingGeoCallback.invoke(Website741844.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Website741844.this).setMessage(msg).setPositiveButton(android.R.string.ok, onReason).setNegativeButton(android.R.string.cancel, onReason).setOnCancelListener(onDialogCanceled).create().show();
                    return;
                }
                // Reached when no rationale is needed; the permissions are requested directly.
                ActivityCompat.requestPermissions(Website741844.this, locationPermissions, 1);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and leaves the activity
        // only when the history is empty, or when the view is gone after a renderer crash.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // lastUrl is loaded instead of reload() so that after an error, which leaves
            // about:blank showing, refresh retries the failed page.
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.BOTTOM, true);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing this stops handleLoadError from opening its dialog while paused.
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Access is allowed only if every result is PERMISSION_GRANTED. An empty result array,
        // as from an interrupted request, denies. The pending fields are cleared so a callback is
        // never answered twice.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                // Stops at the first result that is not granted. Example: for [GRANTED, DENIED],
                // index 1 denies and returns early.
                while (i < length) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        i++;
                    } else {
                        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, false, false);
                        this.pendingGeoCallback = null;
                        this.pendingGeoOrigin = null;
                        return;
                    }
                }
                allow = true;
            }
            // allow stays false only when the result array is empty.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set after cookie syncing restarts; it re-enables the error dialog.
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Stored in the same bundle that onCreate restores from when no navigation page is
            // given.
            this.webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
