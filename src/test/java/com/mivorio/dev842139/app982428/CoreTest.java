/*
 * Robolectric tests of Audio541104_PlaylistManager, an IntentService that expands, saves and loads
 * a playlist and reports through local broadcasts. The screen's playlist is handed over through
 * the manager's static current playlist; run then executes one request synchronously and idles the
 * main looper so the broadcasts arrive. A local server answers the M3U list, and two latches let a
 * test hold that answer open to cancel mid-expansion. The saved status is read back with
 * readStatus after each step.
 */
package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers as the screens drive them (LOAD, EXPAND with an M3U list, SAVE, CANCEL),
 * with Audio541104, whose arrays hold an asset, a live stream, a remote file and an M3U list.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name.
     */
    static final String PM = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or writes.
     */
    static final String EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.";
    static final String FILE = "Audio541104_playlist.json";
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Archive Radio\nhttp://localhost:8000/live/archive\n"
            + "#EXTINF:95,Old Show\n/files/old.mp3\n";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Counted down when the M3U is requested, so a test knows the expansion has reached the
     * server.
     */
    private CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts at 0 so the handler answers at once; the cancel test swaps in a latch of 1 to hold
     * the answer. The handler reads both fields when a request comes, so the swap takes effect.
     */
    private CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The arrays name http://localhost:8000/, the placeholder of the file host.
        server = ScreensATest.station();
        server.createContext("/lists/audio541104.m3u", exchange -> {
            requested.countDown();
            try {
                // Waits at most 10 s, so a missed release cannot block the server thread for good.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The current playlist is static; clearing it keeps one test's playlist out of the next.
        Audio541104_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Builds the screen's playlist, makes it the manager's current one as a side effect, and
     * returns the EXPAND request for the resource arrays, saving to FILE after expanding.
     */
    private Intent expandIntent() {
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.id = "Audio541104/playlist_1";
        screen.source = Playlist.PlaylistSource.AUTOMATIC;
        screen.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        screen.className = "com.mivorio.dev842139.app982428.Audio541104";
        Audio541104_PlaylistManager.setCurrentPlaylist(screen.build());
        return new Intent(PM + "action.EXPAND", null, app, Audio541104_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio541104_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio541104_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio541104_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio541104_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio541104_PlaylistManager.class, intent).create().handleIntent();
        // handleIntent runs the request synchronously; idling delivers its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAge) {
        // Cleared first so the last element is this load's final broadcast.
        broadcasts.clear();
        run(new Intent(PM + "action.LOAD", null, app, Audio541104_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String status() {
        return Audio541104_PlaylistManager.readStatus(app).name();
    }

    @Test
    public void expandFetchesTheM3uListThenSavesAndLoads() throws Exception {
        // Audio541104's arrays include an M3U list to expand; Audio541116's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio541104_track_types, R.array.Audio541104_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio541116_track_types, R.array.Audio541116_track_files));

        run(expandIntent());

        // Expansion is reported before saving: EXPANDED first, SAVED second, with the playlist id
        // as an extra.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio541104/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals("SAVED", status());
        Playlist expanded = Audio541104_PlaylistManager.getCurrentPlaylist();
        // The four array entries, asset, live stream, remote file and M3U list, become five: the
        // list is replaced by its two entries.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).source.isLive());
        assertTrue(expanded.getItem(2).isRemote() && !expanded.getItem(2).source.isLive());
        assertEquals("Archive Radio", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).source.isLive());
        // The list's relative path is resolved against the host it was fetched from.
        assertEquals("http://localhost:8000/files/old.mp3", expanded.getItem(4).url);
        assertFalse(expanded.getItem(4).source.isLive());
        assertEquals("com.mivorio.dev842139.app982428.Audio541104", expanded.className);
        assertEquals("Audio541104", expanded.folder);

        // A fresh copy is loaded back with its tracks and modes.
        Intent loaded = load(86400000L);
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("FRESH", status());
        Playlist copy = Audio541104_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, copy);
        // A new object with the same content, modes included.
        assertTrue(copy.matches(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, copy.source);

        // A copy saved 25 hours ago is stale, unless the max age is 0.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 h back is older than the 24 h limit, so the next load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = load(86400000L);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        assertTrue(file.delete());
        // With no file the status is NOT_FOUND.
        assertEquals("NOT_FOUND", load(86400000L).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() {
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
        screen.id = "Audio541104/playlist_1";
        Playlist playlist = screen.fromResources(app, R.array.Audio541104_track_files, R.array.Audio541104_track_titles,
                R.array.Audio541104_track_descriptions, R.array.Audio541104_track_types).build();
        // The current index must survive saving and loading.
        playlist.setCurrentIndex(2);
        Audio541104_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(PM + "action.SAVE", null, app, Audio541104_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        run(save);
        assertEquals("SAVED", status());
        assertEquals(2, Audio541104_PlaylistManager.getCurrentPlaylist().currentIndex());
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", load(0L).getAction());
        // SAVE writes the three array entries as they are; nothing is expanded here.
        assertEquals(3, Audio541104_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(2, Audio541104_PlaylistManager.getCurrentPlaylist().currentIndex());

        Audio541104_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        // The same SAVE with no current playlist must fail and report an error.
        run(save);
        assertEquals("ERROR_SAVING", status());
        assertEquals(PM + "broadcast.ERROR", broadcasts.get(0).getAction());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        final Intent expand = expandIntent();
        final Audio541104_PlaylistManager manager =
                Robolectric.buildIntentService(Audio541104_PlaylistManager.class, expand).create().get();
        // onHandleIntent runs on its own thread so the test thread can deliver CANCEL while it
        // blocks on the M3U answer.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until the request reaches the server, so CANCEL lands mid-expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // CANCEL goes through onStartCommand, as the system delivers it while the worker is busy;
        // only then is the answer released.
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio541104_PlaylistManager.class), 0, 2);
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(PM + "broadcast.ERROR", broadcasts.get(0).getAction());
        // Exactly one broadcast: the error, with no EXPANDED or SAVED after it.
        assertEquals(1, broadcasts.size());
        assertEquals(0, Audio541104_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(app.getFileStreamPath(FILE).exists());

        // Later expands of the cancelled instance end at once, with one error.
        broadcasts.clear();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void expandWithoutAPlaylistOrWithAnUnreachableListFails() {
        broadcasts.clear();
        Audio541104_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = expandIntent();
        // expandIntent sets a current playlist, so it is cleared again after the intent is built.
        Audio541104_PlaylistManager.setCurrentPlaylist(null);
        run(expand);
        assertEquals("ERROR_EXPANDING", status());

        // Without this context the list cannot be fetched, so expansion fails.
        server.removeContext("/lists/audio541104.m3u");
        broadcasts.clear();
        run(expandIntent());
        assertEquals("ERROR_EXPANDING", status());
        assertEquals(PM + "broadcast.ERROR", broadcasts.get(0).getAction());
        // The error names the playlist but carries no file name.
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
