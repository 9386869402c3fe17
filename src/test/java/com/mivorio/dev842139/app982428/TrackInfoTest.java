package com.mivorio.dev842139.app982428;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// The lookups need no app: a plain Application keeps the test free of MivorioApplication's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves path → body pairs on 127.0.0.1; other paths get 404. Returns the base URL. */
    private String serve(final Object... pages) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < pages.length; i += 2) {
            final byte[] body = pages[i + 1] instanceof byte[] ? (byte[]) pages[i + 1]
                    : ((String) pages[i + 1]).getBytes(StandardCharsets.UTF_8);
            server.createContext((String) pages[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... source) throws Exception {
        task.execute(source).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lookUpStream(String url) throws Exception {
        ShoutcastTask task = new ShoutcastTask(new ShoutcastTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url);
                results.add(code);
            }
        });
        run(task, url);
    }

    private TrackInfo readTags(Object source) throws Exception {
        run(new MetadataTask(results::add), source);
        assertEquals(1, results.size());
        return (TrackInfo) results.remove(0);
    }

    @Test
    public void statusPageGivesStreamStatistics() throws Exception {
        String url = serve("/7.html", "<html><head></head><body>12,1,30,100,9,128,Band - Song, live</body></html>")
                + "/stream";
        lookUpStream(url);
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, results.size());
        assertEquals("12 1 30 100 9 128 Band - Song, live", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getTitle());
    }

    @Test
    public void icecastStatusIsReadForTheStreamsMount() throws Exception {
        String url = serve("/status-json.xsl", "{\"icestats\":{\"source\":["
                + "{\"listenurl\":\"http://x:8000/other\",\"listeners\":1},"
                + "{\"listenurl\":\"http://x:8000/live\",\"listeners\":7,\"listener_peak\":8,\"bitrate\":64,"
                + "\"title\":\"Now\"}]}}") + "/live";
        lookUpStream(url);
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals("7 1 8 64 Now", info.currentListeners + " " + info.online + " " + info.peakListeners + " "
                + info.bitrate + " " + info.getTitle());
    }

    @Test
    public void malformedStatusPageIsAnErrorWithTheUrl() throws Exception {
        assertLookUpFails(serve("/7.html", "<html><body>Server busy</body></html>") + "/stream",
                ShoutcastTask.ERROR_NO_STATUS);
    }

    @Test
    public void refusedConnectionIsAnErrorWithTheUrl() throws Exception {
        String url = serve() + "/stream";
        server.stop(0);
        server = null;
        assertLookUpFails(url, ShoutcastTask.ERROR_CONNECTION);
    }

    /** A failed lookup reports the stream URL as given and its code, then the empty result. */
    private void assertLookUpFails(String url, int code) throws Exception {
        lookUpStream(url);
        assertEquals(url, results.get(0));
        assertEquals(code, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
    }

    @Test
    public void id3v2TagsAreReadFromAnAssetAndARemoteFile() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Title");
        tag.setArtist("Artist");
        tag.setAlbum("Album");
        tag.setRecordingTime("1999-05-01");
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(tag.toBytes());
        mp3.write(new byte[400]);
        // The asset starts 50 bytes into its file, as assets do inside the APK.
        File file = write(new byte[50], mp3.toByteArray());
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 50, mp3.size());
        TrackInfo info = readTags(asset);
        assertEquals("Title Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);

        info = readTags(serve("/a.mp3", mp3.toByteArray()) + "/a.mp3");
        assertEquals("Title Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void id3v1TagIsReadFromTheEndOfAFile() throws Exception {
        ID3v1Tag tag = new ID3v1Tag();
        tag.setTitle("Old");
        tag.setArtist("Singer");
        tag.setAlbum("Record");
        tag.setYear("1984");
        TrackInfo info = readTags(write(new byte[700], tag.toBytes()).getPath());
        assertEquals("Old Singer Record 1984", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void fileWithoutTagsGivesEmptyTagsAndAMissingFileNone() throws Exception {
        TrackInfo info = readTags(write(new byte[300]).getPath());
        assertEquals("", info.title + info.artist + info.album + info.year);
        assertNull(readTags(new File(folder.getRoot(), "missing.mp3").getPath()));
    }

    private File write(byte[]... parts) throws Exception {
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }
}
