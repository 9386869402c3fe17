/*
 * Serves requests one at a time on the IntentService worker thread. onHandleIntent fetches the
 * URL, checks the status and content type, streams the body into the part file with throttled
 * progress, then moves the part file over the target. onStartCommand runs on the main thread and
 * records cancels in cancelTimes, which the copy loop polls between buffers; it is a concurrent
 * map because the two threads share it.
 */
package com.mivorio.dev842139.app982428;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH (through TO_PATH + ".part"), one request after the other, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through LocalBroadcastManager,
 * each echoing AUDIO_CACHE_FILENAME. A CANCEL request stops the downloads of its URL that were
 * asked for before it, running or queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app982428.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app982428.extra.";

    /**
     * URL to the TIMESTAMP of its last cancel request.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are noted here, on arrival, since the worker is busy with the download they stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The worker only sees a queued cancel after the download it targets ends, so cancels
            // are recorded here. Entries are never removed, so a later request is compared against
            // the latest cancel. A cancel without TIMESTAMP counts as Long.MAX_VALUE, which stops
            // every request for that URL, later ones included.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the worker, after the download they targeted; they were
        // recorded on arrival, so here they are skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(toPath);
        File temp = new File(toPath + ".part");
        // DOWNLOADING goes out before any network work, even when the file already exists and
        // nothing will be fetched.
        Intent downloading = reply(intent, "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);
        HttpURLConnection connection = null;
        try {
            // An existing target is reused unless OVERWRITE is set. In that case no connection is
            // made and DOWNLOADED follows at once.
            if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any final status other than 200 becomes an ERROR that carries the code and
                // message.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lower-cased and without parameters:
                // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list entries must be
                // lower-case.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // An unknown length (-1) becomes 0, and PROGRESS receivers get that 0 as
                // TOTAL_BYTES.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long lastReport = 0;
                byte[] buffer = new byte[16384];
                //noinspection ResultOfMethodCallIgnored
                temp.getParentFile().mkdirs();
                // The part file's folder was just created if it was missing. The mkdirs result is
                // ignored; a failure surfaces here as an IOException from FileOutputStream.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // The cancel check runs before each buffer is written. A cancel deletes
                        // the partial part file and sends CANCELLED instead of ERROR.
                        if (isCancelled(fromUri, timestamp)) {
                            out.close();
                            //noinspection ResultOfMethodCallIgnored
                            temp.delete();
                            send(reply(intent, "CANCELLED"));
                            // Returning here still runs the finally block, which disconnects.
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        // lastReport starts at 0 while elapsedRealtime counts from boot, so the
                        // first chunk is reported at once and later ones at most every 500 ms.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            sendProgress(intent, toPath, done, total);
                        }
                    }
                }
                // One last PROGRESS carries the final byte count, which the throttle may have
                // skipped.
                sendProgress(intent, toPath, done, total);
                // With OVERWRITE, the old target is deleted before the rename. If either step
                // fails, the catch removes the part file and sends ERROR.
                if ((file.exists() && !file.delete()) || !temp.renameTo(file)) {
                    throw new IOException("Cannot write " + toPath);
                }
            }
            Intent downloaded = reply(intent, "DOWNLOADED");
            downloaded.putExtra(EXTRA + "TO_PATH", toPath);
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoPlay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlay != null) downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay);
            send(downloaded);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            // Any IOException from the connection, the checks or the file steps lands here with
            // the part file already removed. Some exceptions have no message, so toString keeps
            // ERROR_MESSAGE non-null.
            Intent error = reply(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A request counts as cancelled when the last cancel for its URL is no older than it. A
     * request stamped 1000 stops for a cancel stamped 1000 or 1200, while a new request stamped
     * 1500 runs. A request without TIMESTAMP counts as 0, so any recorded cancel stops it.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void sendProgress(Intent request, String toPath, long done, long total) {
        Intent progress = reply(request, "PROGRESS");
        progress.putExtra(EXTRA + "TO_PATH", toPath);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
