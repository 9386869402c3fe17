/*
 * doInBackground picks a stream by the kind of its first argument and hands it, with its length
 * when known, to readTags. readTags parses the ID3v2 header itself to size the tag, gives those
 * bytes to mp3agic, and otherwise skips to the end for the ID3v1 block. readFully keeps reading
 * until its buffer is full or the stream ends. onPostExecute delivers the result, or null, on the
 * main thread.
 */
package com.mivorio.dev842139.app982428;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags (title, artist, album, year) of a track. Executed with an open
 * AssetFileDescriptor (closed when read), a file path, or an http(s) URL, of which only the first
 * bytes are fetched, so a remote file gives its ID3v2 tag only. An ID3v2 tag wins over an ID3v1 one.
 * The callback gets the tags (all "" when there are none), or null when the track cannot be read.
 */
final class MetadataTask extends AsyncTask<Object, Void, TrackInfo> {
    private static final int ID3V1_LENGTH = 128;
    private static final int TIMEOUT_MILLIS = 15000;

    private final TrackInfoCallback callback;

    MetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        try {
            // Only the first parameter is read; anything other than a descriptor must be a String.
            if (params[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
                try {
                    // The asset lies at its start offset inside the shared file.
                    FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
                    // The channel is moved so reading starts at the asset. Its length is passed
                    // along, so the ID3v1 block is found 128 bytes before that length.
                    in.getChannel().position(descriptor.getStartOffset());
                    return readTags(in, descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            }
            String source = (String) params[0];
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    try (InputStream in = connection.getInputStream()) {
                        // A length of -1 marks the size as unknown, which rules out the ID3v1
                        // step.
                        return readTags(in, -1);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // A file: URI is turned into its path; any other string is taken as a path already.
            File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
            try (InputStream in = new FileInputStream(file)) {
                return readTags(in, file.length());
            }
        } catch (IOException e) {
            // Any connection or read failure gives null, which the callback sees as an unreadable
            // track.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * Reads an ID3v2 tag at the start of the track and, failing that, the ID3v1 tag in its last 128
     * bytes when its length is known (not -1).
     */
    private static TrackInfo readTags(InputStream in, long length) throws IOException {
        byte[] header = new byte[10];
        int read = readFully(in, header, 0, header.length);
        long position = read;
        // A tag is tried only when all ten header bytes arrived and they start with "ID3".
        if (read == header.length && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The tag size is syncsafe: 7 bits a byte; a footer (flag 0x10) adds 10 bytes.
            int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
            if ((header[5] & 0x10) != 0) {
                size += 10;
            }
            byte[] tag = new byte[header.length + size];
            System.arraycopy(header, 0, tag, 0, header.length);
            // position counts the bytes actually read, which is fewer at end of stream, so the
            // ID3v1 skip below starts from the real stream offset.
            position += readFully(in, tag, header.length, size);
            try {
                AbstractID3v2Tag v2 = ID3v2TagFactory.createTag(tag);
                String year = v2.getYear();
                // ID3v2.4 keeps the date in the recording-time frame, which is tried when no year
                // is set.
                if (year == null && v2 instanceof ID3v24Tag) {
                    year = ((ID3v24Tag) v2).getRecordingTime();
                }
                // A date such as "2004-05-01" is cut to "2004".
                if (year != null && year.length() > 4) {
                    year = year.substring(0, 4);
                }
                return new TrackInfo(v2.getTitle(), v2.getArtist(), v2.getAlbum(), year);
            } catch (BaseException e) {
                // Not a readable ID3v2 tag: look for ID3v1.
            }
        }
        // The length must be known and leave room for a 128-byte block after what was read. For
        // example, length 5000 after 267 bytes skips 5000 - 128 - 267 = 4605 bytes.
        if (length >= position + ID3V1_LENGTH) {
            long skip = length - ID3V1_LENGTH - position;
            while (skip > 0) {
                long skipped = in.skip(skip);
                // skip may return 0 before the end. The loop then stops with skip still positive,
                // which drops the ID3v1 attempt.
                if (skipped <= 0) {
                    break;
                }
                skip -= skipped;
            }
            byte[] block = new byte[ID3V1_LENGTH];
            if (skip == 0 && readFully(in, block, 0, block.length) == block.length) {
                try {
                    ID3v1 v1 = new ID3v1Tag(block);
                    return new TrackInfo(v1.getTitle(), v1.getArtist(), v1.getAlbum(), v1.getYear());
                } catch (BaseException e) {
                    // No "TAG" block.
                }
            }
        }
        // No usable tag gives four empty strings, which the callback can tell apart from null
        // (unreadable).
        return new TrackInfo("", "", "", "");
    }

    private static int readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        int total = 0;
        while (total < count) {
            // read may return fewer bytes than asked for. Looping fills the buffer unless the
            // stream ends, and the returned count tells the caller how much arrived.
            int n = in.read(buffer, offset + total, count - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }
}
