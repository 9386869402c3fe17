/*
 * Runs on the IntentService worker thread, one intent at a time. The handler reads the track,
 * folder and sound-type extras and opens the audio from the app's assets or from its URL. It then
 * inserts a media store row, writes the audio into the file behind that row and makes the row's
 * uri the default sound for that type. Every failure ends as one ERROR broadcast, and every
 * broadcast goes out through broadcast, which adds the default category.
 */
package com.mivorio.dev842139.app982428;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of its type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR (with extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev842139.app982428.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Live streams are refused before any stream is opened or any row is inserted.
        if (item.source.isLive()) {
            broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.set_ringtone_live_stream)));
            return;
        }
        // An alarm goes to Alarms and a notification to Notifications. Any other type value,
        // including a ringtone, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, so "a/b/beep.mp3" gives "beep.mp3". The
        // same name is used as DISPLAY_NAME from Android 10 on and as the file name before that.
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // Asset names are relative to the playlist folder, as in the screens' track info.
        String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        // try-with-resources closes the input on every exit, including the early throw when no row
        // is inserted.
        try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.url).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types exactly one of these flags is true. Any other type value
            // leaves all three false while still using the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store places the file itself; before, the app writes it.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // The result of mkdirs is not checked. If the folder still cannot be created, the
                // FileOutputStream below throws and the error is broadcast.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // No row (e.g. the file is listed already): a null uri would silence the default sound.
            if (uri == null) {
                throw new IOException(name);
            }
            // From Android 10 the bytes go through the content resolver into the row's own file.
            // Before that they go to the path stored in DATA.
            try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                copy(in, out);
            }
            // This line is reached only after the copy has finished without an exception, so the
            // default sound is never set to a half-written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, getString(R.string.set_ringtone_failed, e.getMessage())));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The copy runs in 8 KB chunks until read returns -1. With full reads, a 20000-byte track
        // is written as 8192, 8192 and 3616 bytes.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only
        // when it contains every category on the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
