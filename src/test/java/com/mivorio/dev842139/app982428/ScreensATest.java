/*
 * Exercises the playlist screens end to end under Robolectric. Real AudioService and
 * AudioCacheService instances are bound in place of the system, and a local HTTP server on port
 * 8000 serves a playlist file, a remote track and a status page. Each test opens a screen with
 * open, acts through clicks, menus or context items, and then pumps the main looper and the
 * started services with runServices, or with await when work runs on other threads. The media info
 * provider records the last DataSource given to the fake player in played, which lets the offline
 * tests check which file was opened. tearDown undoes setUp in reverse and frees the port for the
 * next test.
 */
package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The playlist jobs on Audio541104 from its buttons and menus; Audio541116 and Audio541137 play. */
@RunWith(RobolectricTestRunner.class)
public class ScreensATest {
    /**
     * Same URL as the file served at /files/audio541104.mp3. The cache tests look up the offline
     * copy by this exact string.
     */
    private static final String REMOTE = "http://localhost:8000/files/audio541104.mp3";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private HttpServer server;
    /**
     * Counts hits on /7.html, so a test can show that a second track info request reached the
     * server no more times.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Returned by /7.html. The values 5 and 4 and the title Morning Song reappear in
     * trackInfoShowsStreamStatistics. An empty string makes the handler answer 404.
     */
    private String statusPage = "<html><body>5,1,9,100,4,128,Morning Song</body></html>";
    /**
     * SetRingtoneService intents that runServices records instead of running;
     * setsAnAlarmSoundThroughTheRingtoneService reads them back.
     */
    private final List<Intent> notRun = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Set by the provider from setUp each time the fake MediaPlayer asks about a source, so it
     * holds the most recent one.
     */
    private DataSource played;

    @Before
    public void setUp() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // Every source reports 60000 ms and prepares after 10 ms, which is why the seek bar max is
        // 60000 and the total time reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 10);
        });
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // Binding to AudioService returns the real service's binder, so the screens drive the same
        // instance the assertions inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache binder is registered for this exact intent, component and all.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cache.onBind(cacheIntent));
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next.
        Audio541104_PlaylistManager.setCurrentPlaylist(null);
        server = station();
        // A playlist with one entry; the tests expect its title, Listed Show, at row index 3 after
        // loading.
        serve("/lists/audio541104.m3u", "text/plain", "#EXTM3U\n#EXTINF:-1,Listed Show\nhttp://localhost:8000/files/listed.mp3\n");
        serve("/files/audio541104.mp3", "audio/mpeg", "ID3 not really an mp3");
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // With an empty page the status is 404 and the length is -1 (no body), so the write of
            // a zero-length array adds nothing.
            exchange.sendResponseHeaders(statusPage.isEmpty() ? 404 : 200, statusPage.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The arrays name http://localhost:8000/, the placeholder of the station and file host; other runs may hold it a while. */
    static HttpServer station() throws Exception {
        // Tries up to 41 times, 500 ms apart (about 20 seconds), then rethrows the last
        // BindException.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) {
                if (attempt == 40) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Screens and services leave no receiver behind in the shared LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Null when the test never opened a screen.
        if (controller != null) {
            // Only the transitions still due are driven. For example, after
            // controller.pause().stop() the state is CREATED, so both checks fail and only destroy
            // runs.
            Lifecycle.State state = ((LifecycleOwner) activity).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
            controller.destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        Audio541104_PlaylistManager.setCurrentPlaylist(null);
        // Frees port 8000 for the next test's station call.
        server.stop(0);
    }

    private void serve(String path, String type, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Runs what the screens start, as the system would; the ringtone service is only recorded. */
    private void runServices() throws Exception {
        // Each round advances the main looper 100 ms, takes the next started service intent, and
        // dispatches it by class name. The method returns once no started service is left.
        for (Intent started; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if ((started = shadowOf(app).getNextStartedService()) == null) return;
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Start commands go to the instances created in setUp, not to fresh ones, keeping
                // playback state where the test reads it.
                audio.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Cache start intents without an action are consumed and dropped.
                if (started.getAction() != null) cache.onStartCommand(started, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                notRun.add(started);
            } else {
                // Any other started service is treated as an IntentService and run synchronously
                // on a new instance.
                Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), started)
                        .create().handleIntent();
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 300 rounds, each with a 20 ms real sleep, giving background threads such as
        // downloads time to finish. If the condition still fails, the assertion below reports it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            runServices();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        // setup drives create, start, resume and visible, so the screen is interactive before the
        // started services are run.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        runServices();
        return activity;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = list();
        // A fixed 480 by 1600 measure and layout makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition needs a laid-out holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    /** The row's context menu as the adapter builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's createContextMenu fills the builder the way a long press would.
        row(position).createContextMenu(menu);
        return menu;
    }

    private MenuItem find(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, or null when the row offers none;
            // downloadsAnOfflineCopyAndOffersToDeleteIt relies on that null.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void contextItem(int position, int group) throws Exception {
        activity.onContextItemSelected(find(contextMenu(position), group));
        runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheExpandedPlaylistAndSavesItOnStop() throws Exception {
        open(Audio541104.class);
        // The fourth row comes from the expanded .m3u entry, so this waits until the load and
        // expansion have both finished.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        assertEquals("Listed Show", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
        // Pausing and stopping is what leads to the save that the next assertion checks on disk.
        controller.pause().stop();
        runServices();
        assertTrue(new File(app.getFilesDir(), "Audio541104_playlist.json").exists());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner is checked before runServices, while the refresh work is still queued; after
        // runServices it must be collapsed.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio541104_PlaylistManager.readStatus(activity));
    }

    private void openAndPlayFirst() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        row(0).performClick();
        runServices();
    }

    @Test
    public void rowAndTransportButtonsDriveTheService() throws Exception {
        openAndPlayFirst();
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().currentIndex());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().currentIndex());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        openAndPlayFirst();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A lower bound, because the fake player may already be past the 5000 ms target by the
        // time it is read.
        assertTrue(audio.getPosition() >= 5000);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorTogglesAndIsKept() throws Exception {
        openAndPlayFirst();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // These settings live in the preferences file named after AudioActivity, under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void repeatIndicatorCyclesAndIsKept() throws Exception {
        openAndPlayFirst();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        openAndPlayFirst();
        menu(R.id.share);
        assertEquals("Listening to Station Favourites Jingle", sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open(Audio541104.class);
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsStreamStatistics() throws Exception {
        open(Audio541104.class);
        // No adapter wait here; open has already run the started services once before row 1 is
        // asked for.
        contextItem(1, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Morning Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Listeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        contextItem(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Mivorio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetSurvivesARotationWhileThePlaylistReloads() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        activity.onContextItemSelected(find(contextMenu(0), 6));
        controller.recreate();
        activity = controller.get();
        // The system restores the interrupted lookup's managed progress dialog (id 3); Robolectric saves none.
        activity.showDialog(3);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Mivorio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoDoesNotQueryAStreamThatFailed() throws Exception {
        statusPage = "";
        openAndPlayFirst();
        contextItem(1, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // The baseline is taken after the first, failed lookup, so any request from the second
        // selection would raise the count.
        int requests = statusRequests.get();
        contextItem(1, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, statusRequests.get());
    }

    @Test
    public void setsAnAlarmSoundThroughTheRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openAndPlayFirst();
        contextItem(0, 3);
        // runServices recorded the ringtone intent without running it, so its extras can be
        // inspected directly.
        Intent set = notRun.get(0);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(
                "com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("sample.mp3", ((AudioItem) set.getParcelableExtra(
                "com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM")).url);
    }

    @Test
    public void sharesATrackWithItsUrl() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        contextItem(2, 4);
        assertEquals("Listening to Station Favourites Show " + REMOTE, sharedText());
    }

    @Test
    public void downloadsAnOfflineCopyAndOffersToDeleteIt() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        // The asset row has no group 12 item; only the remote row at position 2 offers it.
        assertNull(find(contextMenu(0), 12));
        contextItem(2, 12);
        // The download finishes off the test thread, so await polls until the cache reports the
        // URL.
        await(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getPath(REMOTE)).exists());
        assertNotNull(find(contextMenu(2), 19));
        contextItem(2, 19);
        await(() -> !cache.isCached(REMOTE));
    }

    /** The remote row's offline copy, downloaded from its menu; the file host is gone afterwards. */
    private String downloadRemoteThenGoOffline() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        contextItem(2, 12);
        await(() -> cache.isCached(REMOTE));
        // Stopping the server means any playback that follows can only come from the cached file.
        server.stop(0);
        return cache.getPath(REMOTE);
    }

    @Test
    public void playsTheDownloadedCopyOffline() throws Exception {
        String copy = downloadRemoteThenGoOffline();
        contextItem(2, 15);
        assertTrue(audio.isPlaying());
        // The player was handed the local copy's path, not the remote URL.
        assertEquals(DataSource.toDataSource(copy), played);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedCopy() throws Exception {
        open(Audio541104.class);
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
        contextItem(2, 11);
        await(audio::isPlaying);
        assertEquals(DataSource.toDataSource(cache.getPath(REMOTE)), played);
    }

    @Test
    public void copyResumesWhereItWasPausedUnlessPlayedFromTheBeginning() throws Exception {
        downloadRemoteThenGoOffline();
        contextItem(2, 15);
        // The copy is moved to 30000 ms before pausing and stopping, so the next group 15
        // selection should resume there.
        audio.seekTo(30000);
        click(R.id.pause);
        menu(R.id.stop);
        contextItem(2, 15);
        assertTrue(audio.getPosition() >= 30000);

        click(R.id.pause);
        menu(R.id.stop);
        // Group 18 is selected before group 15 here, and the position that follows must be below
        // 30000 ms.
        contextItem(2, 18);
        contextItem(2, 15);
        assertTrue(audio.getPosition() < 30000);
    }

    @Test
    public void screenFollowsTheServiceBroadcasts() throws Exception {
        openAndPlayFirst();
        assertEquals("Station Favourites Jingle", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The pause is sent straight to the service; the screen learns of it only through the
        // broadcast delivered by the idle below.
        audio.onStartCommand(new Intent(audio.getPauseAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void listPositionAndTrackAreRemembered() throws Exception {
        openAndPlayFirst();
        click(R.id.next);
        controller.pause();
        // getPreferences is the activity's own private file, written during the pause above.
        android.content.SharedPreferences prefs = activity.getPreferences(0);
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    private void opensAndPlays(Class<? extends Activity> screen, String title) throws Exception {
        open(screen);
        row(0).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(title, text(R.id.track_title));
    }

    @Test
    public void audio541116OpensAndPlays() throws Exception {
        opensAndPlays(Audio541116.class, "Jazz Corner Jingle");
    }

    @Test
    public void audio541137OpensAndPlays() throws Exception {
        opensAndPlays(Audio541137.class, "Rock Block Jingle");
    }

    @Test
    public void audio541137PlaysItsLaunchRequestOnceAcrossARotation() throws Exception {
        // Launched with AutoPlayTrack 1, so the first run of services starts index 1.
        controller = Robolectric.buildActivity(Audio541137.class,
                new Intent(app, Audio541137.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        runServices();
        assertEquals(1, audio.getPlaylist().currentIndex());
        click(R.id.next);
        controller.recreate();
        activity = controller.get();
        runServices();
        // Index 2 after recreating shows the launch extra was not applied again, which would have
        // moved playback back to index 1.
        assertEquals(2, audio.getPlaylist().currentIndex());
    }
}
