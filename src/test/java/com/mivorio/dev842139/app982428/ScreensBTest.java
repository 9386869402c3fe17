/*
 * Opens three more screens with a real AudioService and AudioCacheService bound in place of the
 * system. It checks playback from the first row, the track info progress dialog when no lookup is
 * pending, the year after an asset that cannot be opened, and skipping a stream URL whose status
 * lookup already failed. There is no fixed station server; the one test that needs HTTP starts its
 * own on a free port. Several tests set or read the activities' fields (trackYear, trackInfoTask,
 * lastBadUrl, showingTrackInfo) directly to arrange or observe state.
 */
package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio541140, Audio541251 and Audio541254 as a user opens and works them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
    private Application app;
    private AudioService service;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports 2000 ms and prepares after 10 ms; the 100 ms idle in playFirstRow
        // covers the preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        audio = Robolectric.buildService(AudioService.class).create();
        service = audio.get();
        // The AudioService binder is taken from onBind(null) and returned for any bind to that
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Intent bind = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
    }

    /** The local broadcast manager outlives a test: its receivers go with their owners. */
    @After
    public void tearDown() {
        if (screen != null) {
            // open always uses setup, which leaves the screen resumed, so the full pause, stop and
            // destroy chain applies.
            screen.pause().stop().destroy();
        }
        cache.destroy();
        audio.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.screen = controller;
        idle();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Taps the first row (the asset track) and hands the screen's PLAY intent to the service. */
    private void playFirstRow(Activity activity) {
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Drains every started service intent. Only AudioService ones are delivered; the rest are
        // consumed and dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().currentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private static void trackInfo(Activity activity, int position) {
        // Built by hand rather than from the row's context menu: the item id is the row position
        // and the group is 6.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    @Test
    public void audio541140PlaysATrack() {
        playFirstRow(open(Audio541140.class));
    }

    @Test
    public void audio541251PlaysATrack() {
        playFirstRow(open(Audio541251.class));
    }

    @Test
    public void audio541254PlaysATrack() {
        playFirstRow(open(Audio541254.class));
    }

    /** The progress dialog shown with no track to look up goes away, with the failure toast. */
    @Test
    public void audio541140RemovesTheSpinnerWithNoPendingTrack() {
        Audio541140 activity = open(Audio541140.class);
        // No lookup has been started, so showing dialog 3 should dismiss it at once with the
        // failure toast.
        activity.showDialog(3);
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** An asset that cannot be opened shows its error title without the previous track's year. */
    @Test
    public void audio541254ClearsTheYearWhenTheAssetCannotBeOpened() {
        Audio541254 activity = open(Audio541254.class);
        ((PlaylistAdapter) list(activity).getAdapter()).getItem(0).url = "missing.mp3";
        // A stale year is seeded, so the assertion below shows that the failure path cleared it.
        activity.trackYear = "1999";
        trackInfo(activity, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", activity.trackYear);
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
    }

    /** A live stream whose status lookup failed is not queried again. */
    @Test
    public void audio541251SkipsTheLastBadStreamUrl() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Every request gets 404 with no body, so the status lookup always fails and is
            // counted.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Audio541251 activity = open(Audio541251.class);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            ((PlaylistAdapter) list(activity).getAdapter()).getItem(1).url = url;
            trackInfo(activity, 1);
            // Waits up to 10 seconds for the background lookup; the idle that follows delivers its
            // result on the main looper.
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
            idle();
            assertEquals(url, activity.lastBadUrl);
            assertTrue(activity.showingTrackInfo);
            int asked = requests.get();

            // The same URL is requested again. No task may start, and the request count must not
            // change.
            trackInfo(activity, 1);
            idle();
            assertNull(activity.trackInfoTask);
            assertEquals(asked, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
