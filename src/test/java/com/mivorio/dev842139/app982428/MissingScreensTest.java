/*
 * Drives eight playlist screens under Robolectric against real AudioService and AudioCacheService
 * instances, checking playback, the track-info dialog and the menus each screen offers. setUp
 * creates both services and redirects the screens' bind requests to their binders, so a screen and
 * the test share one service object. Helpers click views, rows and menu items, then pump the main
 * looper and hand every started-service intent to its target by hand, because Robolectric only
 * records such starts. Audio541093 also gets a local HTTP host serving its M3U list and a status
 * page, and tearDown stops the host, screen and services after each test.
 */
package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The eight playlist screens built on AudioActivity, driven from their rows, buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest {
    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<? extends AudioActivity> controller;
    private AudioActivity screen;
    private HttpServer server;
    /**
     * Expanded into the playlist as the row at index 3, which the tests expect to be titled
     * "Listed Show". Tests reassign it to serve a different list on a later fetch.
     */
    private String m3u = "#EXTM3U\n#EXTINF:-1,Listed Show\nhttp://localhost:8000/files/listed.mp3\n";
    /**
     * Body of /7.html. Null makes the handler answer 404, and liveTrackOn sets it before the
     * lookup runs.
     */
    private String statusPage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 60000 ms duration, which is why the seek bar's maximum is
        // 60000 and the total time reads "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audioService = audioController.get();
        cacheService = cacheController.get();
        // Bind requests made with exactly this action and class get the real service's binder, so
        // the screen and the test see the same AudioService state.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        // The cache service is mapped by a plain class intent. A test that declares the component
        // unbindable overrides this mapping.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /** Audio541093's M3U entry is expanded from the placeholder host http://localhost:8000/, served here. */
    private void open(Class<? extends AudioActivity> screenClass, Intent intent) throws Exception {
        // Only Audio541093 loads a remote list, so only it needs the host started before the
        // activity is built and fetches it.
        if (screenClass == Audio541093.class) {
            server = ScreensATest.station();
            server.createContext("/", exchange -> {
                boolean list = exchange.getRequestURI().getPath().equals("/lists/audio541093.m3u");
                // Only two paths have a body: the M3U list and /7.html, and the latter only while
                // statusPage is non-null.
                String body = list ? m3u : exchange.getRequestURI().getPath().equals("/7.html") ? statusPage : null;
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that no body follows, so writing the empty array
                // on a 404 adds nothing.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Drains the service intents started while the screen set up, so a later nextStarted only
        // sees intents from the step under test.
        deliverToService();
    }

    private static void idle() {
        // Runs main-looper work due within 100 ms, including short delayed posts, without starting
        // services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Hands every intent the screen started to the audio service and runs its playlist manager, as the system would. */
    private void deliverToService() {
        // Loops because a delivered intent can lead to more starts. Each pass idles first so the
        // posts queued by the previous delivery run.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) break;
            // Intents for any other service are taken off the queue and dropped, so tests that
            // inspect those intents must not call this first.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (Audio541093_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio541093_PlaylistManager.class, intent).create().handleIntent();
            }
        }
        idle();
    }

    /** The next intent the app started for the service class, skipping others. */
    private Intent nextStarted(Class<?> serviceClass) {
        // Intents for other classes are consumed while searching, so a second call cannot find
        // them again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private void click(int id) {
        // Follows the click with delivery so the service state is updated before the caller
        // asserts on it.
        screen.findViewById(id).performClick();
        deliverToService();
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Works only for rows currently laid out. A row outside the visible window yields a null
        // holder.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        deliverToService();
    }

    /** Long-presses a row's context menu open and chooses the item of the group. */
    private void chooseFromRow(int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Builds the menu outside any real long-press and then selects the first item in the group
        // directly, the way the system would report the choice.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                // Only idles, rather than delivering to the service, so a started FileDownloader
                // or cache-service intent is left for nextStarted.
                idle();
                return;
            }
        }
        // Fails when the row's menu has no item in that group, for example when the screen does
        // not offer that action for the row.
        throw new AssertionError("no context item of group " + group);
    }

    private void chooseOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliverToService();
    }

    private void allowWriteSettings(boolean allowed) {
        // Toggles the WRITE_SETTINGS app-op for this uid and package. MODE_ERRORED counts as not
        // allowed, which makes the screen ask the user.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the track-info lookup to its end and returns the info dialog's title. */
    private String showTrackInfo(int position) throws Exception {
        chooseFromRow(position, 6);
        // metadataTask stays null when no lookup is needed, so the wait is skipped and the dialog
        // is expected to be shown already.
        if (screen.metadataTask != null) {
            // Blocks the test thread until the background lookup finishes. The idle after it then
            // runs the result delivered to the main thread, which opens the dialog.
            screen.metadataTask.get(20, TimeUnit.SECONDS);
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    /** Opens the screen, shows its own playlist, plays its first track and shows its track info. */
    private void opensPlaysAndShowsTrackInfo(Class<? extends AudioActivity> screenClass, int titlesRes) throws Exception {
        open(screenClass, null);
        // The screen's list is expected to match this string array one-for-one in count, and its
        // first title is compared with the service's current item.
        String[] titles = app.getResources().getStringArray(titlesRes);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());

        tapRow(0);
        assertTrue(audioService.isPlaying());
        assertEquals(titles[0], audioService.getCurrentItem().title);
        // Once playback starts, the pause control replaces play.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // the asset's tags: its title in the title line, never under "Year"
        String title = showTrackInfo(0);
        assertTrue(screen.isShowingTrackInfo());
        assertEquals(titles[0], title);
        // Guards against the tags being shifted so that the title string also lands in the Year
        // field.
        assertFalse(title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString()));
    }

    @Test
    public void audio541093() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541093.class, R.array.Audio541093_track_titles);
    }

    @Test
    public void audio541114() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541114.class, R.array.Audio541114_track_titles);
    }

    @Test
    public void audio541126() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541126.class, R.array.Audio541126_track_titles);
    }

    @Test
    public void audio541130() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541130.class, R.array.Audio541130_track_titles);
    }

    @Test
    public void audio541133() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541133.class, R.array.Audio541133_track_titles);
    }

    @Test
    public void audio541136() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541136.class, R.array.Audio541136_track_titles);
    }

    @Test
    public void audio541250() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541250.class, R.array.Audio541250_track_titles);
    }

    @Test
    public void audio541252() throws Exception {
        opensPlaysAndShowsTrackInfo(Audio541252.class, R.array.Audio541252_track_titles);
    }

    // ---- AudioActivity's jobs, on Audio541093 ----

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        open(Audio541093.class, null);
        showTrackInfo(0);
        Audio541093 audio = (Audio541093) screen;
        // A non-empty artist is needed, otherwise the equality below would also pass on a blank
        // field.
        assertTrue(audio.artist.length() > 0);
        View dialogView = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals(audio.artist, ((TextView) dialogView).getText().toString());
        assertEquals(View.VISIBLE, dialogView.getVisibility());
    }

    /** The live track, whose host answers /7.html with the status page, or 404 without one. */
    private AudioItem liveTrackOn(String statusPage) {
        this.statusPage = statusPage;
        // Index 1 is the row these tests treat as a live stream, and the handler answers its
        // status request from this.statusPage.
        return screen.playlist.getItem(1);
    }

    /** Screens and services leave the LocalBroadcastManager, which outlives the test. */
    @After
    public void tearDown() {
        // server is set only by tests that opened Audio541093, so others skip the stop.
        if (server != null) {
            server.stop(0);
        }
        // Null when no screen was opened or when a test has already destroyed its screen itself,
        // which avoids destroying it twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }

    @Test
    public void liveStreamInfoShowsItsStatistics() throws Exception {
        open(Audio541093.class, null);
        // The assertions expect the page's last field appended to the title after a blank line and
        // 128 shown through the bitrate string.
        AudioItem live = liveTrackOn("<html><body>12,1,30,100,9,128,Band - Song</body></html>");
        assertEquals(live.title + "\n\nBand - Song", showTrackInfo(1));
        String stats = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void streamWithoutStatusIsNotQueriedAgain() throws Exception {
        open(Audio541093.class, null);
        AudioItem live = liveTrackOn(null);
        assertEquals(live.title, showTrackInfo(1));
        // After the 404 the screen remembers the stream's URL as bad, which is what stops a second
        // query.
        assertEquals(live.url, screen.getLastBadUrl());

        // the second time no lookup starts, and the dialog shows at once
        screen.pendingTrackItem = live;
        screen.showDialog(AudioActivity.PROGRESS_DIALOG);
        // No task was created because the URL is marked bad, so the info dialog is expected after
        // a plain idle.
        assertEquals(null, screen.metadataTask);
        idle();
        assertEquals(live.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void transportButtonsDriveTheService() throws Exception {
        open(Audio541093.class, null);
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        click(R.id.next);
        // Next and Prev move the service's index from 0 to 1 and back, with the playlist starting
        // at its first row.
        assertEquals(1, audioService.getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals(0, audioService.getPlaylist().currentIndex());
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        chooseOption(R.id.stop);
        // Stop is reached only through the options menu, so chooseOption is used rather than
        // click.
        assertTrue(audioService.isStopped());
    }

    @Test
    public void seekBarSeeksAndPausedTimeBlinks() throws Exception {
        open(Audio541093.class, null);
        tapRow(2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // fromUser is true, so the change counts as the user dragging the thumb and is sent to the
        // service as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        // Uses at least rather than equals because the clock may have advanced the position past
        // the seek point.
        assertTrue(audioService.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // Samples the current-time view twice 500 ms apart while paused and expects its visibility
        // to have flipped between samples.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
    }

    @Test
    public void shuffleIsToggledAndKept() throws Exception {
        open(Audio541093.class, null);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first shuffle click both switches the mode on and shows a toast.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.playlist.shuffleMode);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.playlist.shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE in a preferences file named after
        // AudioActivity, so it outlives the screen.
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatCyclesAndReachesTheService() throws Exception {
        open(Audio541093.class, null);
        click(R.id.indicator_repeat);
        // Each indicator click advances the repeat mode, from off to one track and then to all
        // songs, and the new mode reaches the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        chooseOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
    }

    @Test
    public void shareNowPlayingSendsTheTrack() throws Exception {
        open(Audio541093.class, null);
        tapRow(0);
        chooseOption(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Needs a track playing, which tapRow(0) provides, so the shared text can contain the
        // service's track title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(audioService.getTrackTitle()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open(Audio541093.class, null);
        // No row has been played since the screen opened, so there is no current track to scroll
        // to.
        chooseOption(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundAsksForBothPermissionsThenSetsIt() throws Exception {
        open(Audio541093.class, null);
        allowWriteSettings(false);
        chooseFromRow(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Peeks rather than pops so the same intent can be handed back in receiveResult, which
        // must match the original request.
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are granted before the result arrives, so the screen can go on to start
        // SetRingtoneService.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Expects the ringtone type extra to be the notification type, from the option chosen at
        // the start of the test.
        Intent started = nextStarted(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void liveStreamIsNotSetAsAlarm() throws Exception {
        open(Audio541093.class, null);
        // Both permissions are granted up front, so the outcome is the refusal toast for a live
        // stream rather than a permission request.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRow(1, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackSendsItsTitle() throws Exception {
        open(Audio541093.class, null);
        chooseFromRow(2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        AudioItem item = screen.playlist.getItem(2);
        // The shared text is exactly the listening_to string filled with the title and URL joined
        // by one space.
        assertEquals(app.getString(R.string.listening_to, item.title + " " + item.url), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void remoteTrackIsDownloadedForOfflinePlay() throws Exception {
        open(Audio541093.class, null);
        String url = screen.playlist.getItem(2).url;
        chooseFromRow(2, 12);
        // Choosing download queues the row's URL in the cache service and starts FileDownloader
        // for it.
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem(url).state);
        assertNotNull(nextStarted(FileDownloader.class));
        chooseFromRow(2, 13);
        // Choosing the next group on the same row sends a cancel action to FileDownloader.
        assertEquals("com.mivorio.dev842139.app982428.FileDownloader.action.CANCEL", nextStarted(FileDownloader.class).getAction());
    }

    @Test
    public void downloadWithoutTheCacheServiceBoundStartsIt() throws Exception {
        // Makes the bind fail, so the screen has to start the cache service instead. The test then
        // delivers that start by hand.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        open(Audio541093.class, null);
        String url = screen.playlist.getItem(2).url;
        chooseFromRow(2, 12);
        cacheService.onStartCommand(nextStarted(AudioCacheService.class), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem(url).state);
    }

    @Test
    public void serviceBroadcastsUpdateTheControls() throws Exception {
        open(Audio541093.class, null);
        tapRow(0);
        Intent text = new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Band - Song");
        // sendBroadcastSync calls the screen's receiver at once, so the title line can be read
        // with no looper idle.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(text);
        assertEquals("Band - Song", text(R.id.track_title));
        Intent error = new Intent(AudioService.BROADCAST_ERROR);
        error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play");
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(error);
        // An error broadcast replaces the text in the title line with its message.
        assertEquals("Cannot play", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() throws Exception {
        open(Audio541093.class, new Intent(app, Audio541093.class).putExtra("AutoPlayTrack", 2));
        // A second delivery pass lets the play request issued once the service is bound reach it.
        deliverToService();
        assertTrue(audioService.isPlaying());
        assertEquals(2, audioService.getPlaylist().currentIndex());
    }

    /** A screen reopened while its list plays hands the reloaded list to the service, so rows follow Next. */
    @Test
    public void reopenedScreenHighlightsTheRowTheServicePlays() throws Exception {
        open(Audio541093.class, null);
        tapRow(2);
        // Destroys the first screen while the service keeps playing row 2, so the new screen must
        // attach to playback already in progress.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio541093.class).setup();
        screen = controller.get();
        deliverToService();
        click(R.id.next);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        // Row 3 may not be laid out yet. Scrolling and idling bind it so its holder exists and its
        // activated state can be read.
        list.scrollToPosition(3);
        idle();
        assertTrue(list.findViewHolderForAdapterPosition(3).itemView.isActivated());
    }

    @Test
    public void listPositionIsKept() throws Exception {
        open(Audio541093.class, null);
        tapRow(1);
        controller.pause().stop().destroy();
        // The screen was destroyed here, so clearing the field keeps tearDown from destroying it
        // again.
        controller = null;
        // Reads the destroyed screen's own preferences, where it stored track 1 in list 0.
        assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
        assertEquals(0, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test
    public void expandedPlaylistIsSavedOnStopAndReloadedOnRestart() throws Exception {
        open(Audio541093.class, null);
        assertEquals("Listed Show", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(3).title);
        // Opening Audio541093 already fetched, expanded and saved its list, so the status reads
        // SAVED before any stop.
        assertEquals(PlaylistStatus.SAVED, Audio541093_PlaylistManager.readStatus(screen));
        File saved = new File(app.getFilesDir(), "Audio541093_playlist.json");
        // Deleting the saved file proves that stopping the screen writes it again rather than
        // leaving an older copy.
        assertTrue(saved.delete());
        controller.pause().stop();
        // The playlist manager's intent is only run by delivery, so the file exists only after
        // this.
        deliverToService();
        assertTrue(saved.exists());

        // the restarted screen shows the saved list, not the one the host serves now
        m3u = "#EXTM3U\n#EXTINF:-1,Other Show\nhttp://localhost:8000/files/other.mp3\n";
        Playlist before = screen.playlist;
        controller.restart().resume();
        deliverToService();
        // A fresh Playlist object shows the list was reloaded on restart, while the old title
        // shows it came from the file and not from the changed host.
        assertTrue(before != screen.playlist);
        assertEquals("Listed Show", screen.playlist.getItem(3).title);
    }

    @Test
    public void refreshShowsTheSpinnerThenTheNewListSaved() throws Exception {
        open(Audio541093.class, null);
        // The toolbar's own item is held so its action-view state can be checked before and after
        // the refresh.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        m3u = "#EXTM3U\n#EXTINF:-1,Other Show\nhttp://localhost:8000/files/other.mp3\n";
        // Clicked without delivery, so the spinner can be seen while the playlist manager's work
        // is still pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Running the queued work replaces the list, saves it and collapses the refresh spinner.
        deliverToService();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Other Show", ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio541093_PlaylistManager.readStatus(screen));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "Audio541093_playlist.json").toPath()),
                StandardCharsets.UTF_8).contains("Other Show"));
    }
}
