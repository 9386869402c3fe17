package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService driven by the intents the screens send, and the list adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {
    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                events.add(state != null ? state : intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = screenPlaylist();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio541116/playlist_1";
        return expander.fromResources(app, R.array.Audio541116_track_files, R.array.Audio541116_track_titles,
                R.array.Audio541116_track_descriptions, R.array.Audio541116_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals("Jazz Corner Jingle", service.getTrackTitle());

        events.clear();
        send(service.getPauseAction(), -2);
        send(service.getPlayAction(), playlist.currentIndex());
        assertEquals(Arrays.asList("Paused", "Playing"), events);

        send(service.getNextAction(), -2);
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        send(service.getPrevAction(), -2);
        send(service.getPrevAction(), -2);
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void finishedTracksFollowRepeatAndShuffle() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(0, playlist.currentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        HashSet<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            visited.add(playlist.currentIndex());
            send(service.getNextAction(), -2);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), visited);
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsManagerToLoadIt() {
        Intent load = Audio541116_PlaylistManager.createLoadIntent(app, "Audio541116_playlist.json");
        Intent play = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio541116/playlist_2")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio541116/playlist_2", "Other");
        Playlist other = expander.expand(new String[]{"a.mp3", "http://localhost:8000/b", "http://localhost:8000/c"},
                null, null, new String[]{"asset", "remote", "remote"}).build();
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(other, service.getPlaylist());
        assertEquals(2, other.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void adapterHighlightsTheCurrentTrackAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> taps = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, taps::add, null, playlist, R.layout.audio_list_row_audio541116);
        recycler.setAdapter(adapter);
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        assertEquals("Jazz Corner Live", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        recycler.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), taps);
        assertEquals(playlist.getItem(2), adapter.getItem(2));
    }
}
