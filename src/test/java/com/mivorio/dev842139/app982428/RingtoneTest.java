package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The plain Application: MivorioApplication (issue 2) is not in the build yet, and the service needs nothing of it.
@Config(application = Application.class)
public class RingtoneTest {

    private Application app;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file was copied to the type's shared folder and is the default sound of that type. */
    private void assertDefaultSound(int type, String directory, byte[] content, String flag)
            throws Exception {
        assertEquals(1, results.size());
        assertEquals(results.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE),
                SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flag},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // The media store names the file in the type's shared folder (Robolectric's fake adds a number).
            File file = new File(row.getString(0));
            assertEquals(directory, file.getParentFile().getName());
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        AudioItem item = new AudioItem("Sample", "sample.mp3", "", AudioItem.TrackType.ASSET);
        setSound(item, "Audio541104", RingtoneManager.TYPE_RINGTONE);

        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("Audio541104/sample.mp3")) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                asset.write(buffer, 0, n);
            }
        }
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                asset.toByteArray(), MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void remoteTrackBecomesTheAlarmSound() throws Exception {
        byte[] body = "ID3 remote track".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/tone.mp3";
            setSound(new AudioItem("Tone", url, "", AudioItem.TrackType.REMOTE), "Audio541104",
                    RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, body,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void liveStreamIsRefused() {
        AudioItem item = new AudioItem("Live", "http://localhost:8000/live/audio541104", "",
                AudioItem.TrackType.LIVE);
        setSound(item, "Audio541104", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertEquals(app.getString(R.string.set_ringtone_live_stream),
                results.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
