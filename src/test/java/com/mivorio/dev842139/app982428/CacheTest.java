/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves a 40000-byte
 * track and an HTML-only page. The cache starts its loader, saver and downloader as
 * IntentServices; runStartedServices takes them from the shadow's started-service queue and runs
 * each synchronously, while any other started intent, such as a fired play PendingIntent, is kept
 * in otherStarts. AsyncTasks are made synchronous too, so only the main looper must be idled for
 * results and broadcasts to arrive. Each test ends by clearing the cache's static registry entry.
 */
package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app982428.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as a playlist screen does: bind, choose the cache files, then the
 * context-menu actions; the started helper services are run in order as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String STATE_FILE = "Audio541104_cache.dat";
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // One non-zero byte, so the byte comparison in downloadTrack checks content and not just
        // length.
        TRACK[7] = 42;
        // Port 0 lets the system pick a free port; url is built from it below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the 40000 bytes sent, the value the progress broadcast's
            // TOTAL_BYTES is checked against.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/portal", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // -1 sends 200 with no body, so what is left to judge is the text/html type, which the
            // error message must name.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PROGRESS", "CANCELLED"}) {
            filter.addAction(FileDownloader.BROADCAST_PREFIX + name);
        }
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // AsyncTasks run inline on the calling thread instead of on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindCache();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the static registry entry for the state file so no index carries over to the next
        // test.
        AudioCacheService.registerCache(STATE_FILE, null);
        server.stop(0);
    }

    /** What a screen's cache connection does on connect. */
    @SuppressWarnings("unchecked")
    private void bindCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns an AudioBinder whose serviceReference leads to the service instance, as a
        // screen's connection uses it.
        cache = ((AudioBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        cache.setCurrentFile(STATE_FILE);
        cache.mergeAndDelete("audio_cache.dat");
        // Runs whatever services these calls started, so the cache's state is settled before a
        // test begins.
        runStartedServices();
    }

    /** Runs the loader, saver, updater and downloader requests as the system would. */
    private void runStartedServices() {
        Intent intent;
        while (true) {
            // Idling first delivers posted work, which may itself start more services; the loop
            // ends only when the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
            } else {
                // Anything else, such as the AudioService PLAY fired from a PendingIntent, is only
                // recorded.
                otherStarts.add(intent);
            }
        }
    }

    /**
     * The last broadcast with that action, or null when there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }

    private File downloadTrack() throws Exception {
        assertTrue(cache.download(url));
        // The cache goes to the foreground as soon as a download is queued.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // Runs the downloader and any service it starts in turn before the state and file are
        // checked.
        runStartedServices();
        CacheItem item = cache.getItem(url);
        File file = new File(cache.getCachePath(item.fileName));
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(cache.isCached(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        return file;
    }

    @Test
    public void downloadIsKeptAcrossRestart() throws Exception {
        downloadTrack();
        Intent progress = lastBroadcast(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        // A completed transfer reports progress equal to the total, both 40000 bytes.
        assertEquals(TRACK.length, progress.getLongExtra("com.mivorio.dev842139.app982428.extra.PROGRESS_BYTES", 0));
        assertEquals(TRACK.length, progress.getLongExtra("com.mivorio.dev842139.app982428.extra.TOTAL_BYTES", 0));
        assertEquals(url, lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The foreground ends once no download remains.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(app.getFileStreamPath(STATE_FILE).exists());

        // A new process: the registry is gone, the index comes back from the saved file.
        controller.destroy();
        AudioCacheService.registerCache(STATE_FILE, null);
        bindCache();
        // The LOADED broadcast shows the index came through the loader from the saved file.
        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void downloadThenPlayFiresPlayIntentAlsoWhenCached() throws Exception {
        Intent play = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY")
                .setClassName(app, "com.mivorio.dev842139.app982428.AudioService");
        PendingIntent playIntent = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        // The play PendingIntent is fired after the download; the runner records it in
        // otherStarts.
        cache.startDownload(url, false, true, playIntent);
        runStartedServices();
        assertEquals(1, otherStarts.size());
        assertEquals(play.getAction(), otherStarts.get(0).getAction());

        // The copy is there now: the track plays at once, and no download notification is left.
        cache.startDownload(url, false, true, playIntent);
        runStartedServices();
        // The count rising to 2 shows the play intent fired for the cached copy too; the item then
        // reads READY, not DOWNLOADED.
        assertEquals(2, otherStarts.size());
        assertEquals(CacheState.READY, cache.getItem(url).state);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        cache.download(url);
        // download and cancelDownload each queue a start: first the download, then the
        // ACTION_CANCEL request.
        cache.cancelDownload(url);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel reaches onStartCommand before handleIntent runs the queued download, as when
        // it arrives while the download waits.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        runStartedServices();
        assertNotNull(lastBroadcast(FileDownloader.BROADCAST_PREFIX + "CANCELLED"));
        assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
        // Neither the file nor its .part file may remain.
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteWorksOffline() throws Exception {
        File file = downloadTrack();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network; delete must still succeed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(cache.delete(url));
        // Idling delivers the results the deletion posts, including the DELETED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheState.NONE, cache.getItem(url).state);
        assertEquals(file.getPath(), lastBroadcast(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void deleteFinishingAfterTheServiceStopsIsKept() throws Exception {
        File file = downloadTrack();
        assertTrue(cache.delete(url));
        // The service is destroyed before the main looper runs what the deletion posted.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // After a rebind, which reloads from the state file, the deleted track must not come back
        // as cached.
        bindCache();
        assertFalse(cache.isCached(url));
    }

    @Test
    public void refusedPageReportsErrorForItsTrack() {
        String portal = url.replace("/track.mp3", "/portal");
        cache.download(portal);
        runStartedServices();
        // An HTML answer puts the item in ERROR rather than storing the page as a track.
        assertEquals(CacheState.ERROR, cache.getItem(portal).state);
        Intent error = lastBroadcast(AudioCacheService.BROADCAST_ERROR);
        // The error names the requested URL, and its message names the content type received.
        assertEquals(portal, error.getStringExtra("com.mivorio.dev842139.app982428.extra.FILE"));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
