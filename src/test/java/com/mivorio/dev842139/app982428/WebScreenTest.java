/*
 * Checks each web-screen behaviour on both classes in SCREENS through Robolectric's ShadowWebView.
 * The tests cover the start page, the refresh spinner, back navigation, link handling, downloads,
 * load errors and geolocation. Instead of loading real pages, they call the screen's
 * WebViewClient, DownloadListener and WebChromeClient directly. They then read back the last
 * loaded URL, the started intents, toasts and dialogs. PAGE is only a URL handed to those
 * callbacks, and nothing serves it.
 */
package com.mivorio.dev842139.app982428;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screens' jobs, each on both web screens. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Every test loops over this list, so adding a web screen here runs all checks on it.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Website741844.class, Facebook68685.class);
    private static final String PAGE = "http://localhost:8000/page.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private MivorioActivity start(Class<? extends MivorioActivity> screen, Intent intent) {
        // With a null intent Robolectric supplies a default one, so no page extra is present.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(MivorioActivity screen) {
        // Both screens must use the id webView1 for their WebView.
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static ShadowWebView shadowWeb(MivorioActivity screen) {
        return shadowOf(webView(screen));
    }

    @Test
    public void showsItsPageOrTheBundledPageNamedByTheExtra() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            String name = cls.getSimpleName();
            MivorioActivity screen = start(cls, null);
            // The start page is looked up by a resource name built from the simple class name plus
            // "_webview_content", so each screen needs that string.
            int content = app.getResources().getIdentifier(name + "_webview_content", "string", app.getPackageName());
            assertEquals("file:///android_asset/" + name + "/index.html", app.getString(content));
            assertEquals(app.getString(content), shadowWeb(screen).getLastLoadedUrl());
            Intent page = new Intent(app, cls).putExtra(IntentHelper.NAVIGATION_PAGE, "/about.html");
            // The extra's path is appended to the screen's own asset folder rather than replacing
            // it.
            assertEquals("file:///android_asset/" + name + "/about.html", shadowWeb(start(cls, page)).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshShowsASpinnerWhileLoadingAndReloadsTheLastPage() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            WebViewClient client = shadowWeb(screen).getWebViewClient();
            // The refresh item's action view is the spinner: it is set when a page starts and
            // cleared when it finishes.
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            client.onPageStarted(webView(screen), PAGE, null);
            assertNotNull(refresh.getActionView());
            client.onPageFinished(webView(screen), PAGE);
            assertNull(refresh.getActionView());
            // Loading a blank page after PAGE shows that refresh reloads the last page the client
            // saw, not the WebView's current URL.
            webView(screen).loadUrl("about:blank");
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertEquals(PAGE, shadowWeb(screen).getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksTheWebHistoryAndSurvivesARendererCrash() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            shadowWeb(screen).pushEntryToHistory("file:///android_asset/a.html");
            shadowWeb(screen).pushEntryToHistory("file:///android_asset/b.html");
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // With history behind it, the back key is consumed and the WebView goes back exactly
            // once.
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(1, shadowWeb(screen).getGoBackInvocations());
            // Once the renderer is reported gone, a second back press must complete without
            // throwing, and nothing more is asserted.
            shadowWeb(screen).getWebViewClient().onRenderProcessGone(webView(screen), null);
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        }
    }

    @Test
    public void linksGoToTheDialerMailAppScreensOrShowAToast() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            WebViewClient client = shadowWeb(screen).getWebViewClient();
            // Each handled scheme returns true, so the WebView does not try to load it itself.
            assertTrue(client.shouldOverrideUrlLoading(webView(screen), "tel:+15550100"));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());
            assertTrue(client.shouldOverrideUrlLoading(webView(screen), "mailto:hello@example.com"));
            assertEquals("mailto:hello@example.com", shadowOf(screen).getNextStartedActivity().getDataString());
            // The host names a screen by its simple class name, and the path becomes that screen's
            // page extra.
            assertTrue(client.shouldOverrideUrlLoading(webView(screen), "mivorio://Facebook68685/news.html"));
            Intent inApp = shadowOf(screen).getNextStartedActivity();
            assertEquals(Facebook68685.class.getName(), inApp.getComponent().getClassName());
            assertEquals("/news.html", inApp.getStringExtra(IntentHelper.NAVIGATION_PAGE));
            assertTrue(client.shouldOverrideUrlLoading(webView(screen), "mivorio://NoSuchScreen"));
            // An unknown screen still counts as handled, and a toast shows the URL that failed.
            assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
            // Ordinary web URLs return false and load in the WebView.
            assertFalse(client.shouldOverrideUrlLoading(webView(screen), PAGE));
            // With activity checks on and no dialer resolvable in the test, the dial intent fails
            // and the screen shows dialer_not_available. The checks are switched off again for the
            // next loop round.
            shadowOf(app).checkActivities(true);
            client.shouldOverrideUrlLoading(webView(screen), "tel:+15550100");
            assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void downloadsGoToAnAppForTheUrlAndType() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            // Only the URL and MIME type reach the intent. The user agent and content disposition
            // are empty, and 10 is the content length.
            shadowWeb(screen).getDownloadListener().onDownloadStart("http://localhost:8000/show.mp3", "", "", "audio/mpeg", 10);
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://localhost:8000/show.mp3", view.getDataString());
            assertEquals("audio/mpeg", view.getType());
        }
    }

    @Test
    public void loadErrorOfThePageBlanksItAndOffersRetry() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            WebViewClient client = shadowWeb(screen).getWebViewClient();
            client.onPageStarted(webView(screen), PAGE, null);
            client.onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
            // The failing page is replaced by a blank page, so the WebView's own error page is not
            // left showing.
            assertEquals("about:blank", shadowWeb(screen).getLastLoadedUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Please check your connection and try again.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(screen.getMainLooper()).idle();
            assertEquals(PAGE, shadowWeb(screen).getLastLoadedUrl());
        }
    }

    @Test
    public void locationRequestsOfPagesAreDeniedWhileSwitchedOff() {
        for (Class<? extends MivorioActivity> cls : SCREENS) {
            MivorioActivity screen = start(cls, null);
            // Both values start true, so reading false afterwards proves the callback was invoked
            // with a denial.
            final boolean[] answer = {true, true};
            shadowWeb(screen).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8000",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = allow;
                            answer[1] = retain;
                        }
                    });
            assertFalse(answer[0]);
            // retain is false as well, so the denial is not remembered and the page can ask again.
            assertFalse(answer[1]);
        }
    }
}
