/*
 * Fetches a stream server's statistics on a background thread and returns them as a ShoutcastInfo.
 * doInBackground resolves both status URLs against the stream URL, parses the SHOUTcast page first
 * and the Icecast JSON only when that gives null. It stores the stream URL and an error code in
 * fields that onPostExecute later reads on the main thread. Both pages come through fetch, which
 * returns null for an HTTP error instead of throwing.
 */
package com.mivorio.dev842139.app982428;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the statistics of a live stream on its server: the SHOUTcast status page {@code /7.html}
 * and, when that gives nothing, the Icecast {@code /status-json.xsl}. Executed with the stream URL.
 * The listener always gets {@link ResultListener#onResult} (with {@link ShoutcastInfo#empty()} on
 * failure), after {@link ResultListener#onError} when the lookup failed.
 */
final class ShoutcastTask extends AsyncTask<String, Void, ShoutcastInfo> {
    /** The server could not be reached, or the URL is not one. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered, but with no status line. */
    static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Captures everything between the first <body ...> and the next </body>; the reluctant .*?
     * stops at the first closing tag and DOTALL lets the match span line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface ResultListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url  the stream URL exactly as given to execute()
         * @param code {@link #ERROR_CONNECTION} or {@link #ERROR_NO_STATUS}
         */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    /**
     * 0 means success; doInBackground sets a negative ERROR_ code, and onPostExecute calls onError
     * for any non-zero value.
     */
    private int errorCode;

    ShoutcastTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            ShoutcastInfo info = parseShoutcast(fetch(new URL(stream, "/7.html")));
            if (info == null) {
                // Reached only when the SHOUTcast page was missing or unparsable; an IOException
                // from the first fetch skips the Icecast attempt. The path selects the matching
                // Icecast source.
                info = parseIcecast(fetch(new URL(stream, "/status-json.xsl")), stream.getPath());
            }
            if (info != null) {
                return info;
            }
            errorCode = ERROR_NO_STATUS;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    /**
     * The page's text, or null when the server answers with an HTTP error.
     */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 returns null, which the caller treats as no data rather than as a
            // connection failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            return text.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The 7.html body is one line: current listeners, status, peak, max, unique, bitrate, and the
     * song title, which may itself hold commas.
     */
    private static ShoutcastInfo parseShoutcast(String page) {
        Matcher body = page != null ? BODY.matcher(page) : null;
        if (body == null || !body.find()) {
            return null;
        }
        // The limit of 7 leaves later commas inside the last field: "3,1,10,100,5,128,Artist,
        // Song" gives fields[6] = "Artist, Song". Fewer than seven fields means the body is not a
        // status line.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Numbers are trimmed before parsing, the title is not; a non-numeric field gives
            // null, so the Icecast page is tried next.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The Icecast source whose listen URL ends in the stream's path (else the first one). A listed
     * source is online; Icecast counts no max or unique listeners.
     */
    private static ShoutcastInfo parseIcecast(String page, String path) {
        if (page == null) {
            return null;
        }
        try {
            Object source = new JSONObject(page).getJSONObject("icestats").opt("source");
            // The source value may be an array or a single value; a non-array is wrapped into a
            // one-element array so the loop handles both.
            JSONArray sources = source instanceof JSONArray ? (JSONArray) source : new JSONArray().put(source);
            JSONObject chosen = null;
            for (int i = 0; i < sources.length(); i++) {
                JSONObject candidate = sources.optJSONObject(i);
                // getPath() of a URL with no path is "", which every listenurl ends with, so the
                // first non-null source is chosen at once.
                if (candidate != null && candidate.optString("listenurl").endsWith(path)) {
                    chosen = candidate;
                    break;
                }
                if (chosen == null) {
                    chosen = candidate;
                }
            }
            if (chosen == null) {
                return null;
            }
            return new ShoutcastInfo(chosen.optInt("listeners"), 1, chosen.optInt("listener_peak"), 0, 0,
                    chosen.optInt("bitrate"), chosen.optString("title"));
        } catch (JSONException e) {
            return null;
        }
    }
}
