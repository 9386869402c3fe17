package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.net.Uri;

import com.mivorio.dev842139.app982428.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem per track URL, at most capacity entries. When the oldest entry is
 * dropped, its file is deleted and the deleteListener told. Every change is reported to the
 * statusListener. Its file holds one line per entry: key, state, keep, file name, temp path and
 * progress, separated by tabs.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String toPath, boolean success);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public CacheServiceHolder.StatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                File file = new File(getDirectory(), eldest.getValue().fileName);
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Copies in other's entries; they replace entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's download is complete and kept.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheState state) {
        CacheItem item = itemFor(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public String getPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    /**
     * The cached file of a URL is named by the URL's MD5, plus the extension of its last path
     * segment.
     */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0) return item.fileName;
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        if (dot >= 0 && segment.length() - dot <= 6) name += segment.substring(dot);
        return name;
    }

    /**
     * The cache folder in external app storage; empty when there is none.
     */
    public String getDirectory() {
        Context context = ConnectivityHelper.appContext;
        File dir = context == null ? null : context.getExternalFilesDir("audio_cache");
        return dir == null ? "" : dir.getPath();
    }

    public String getTempPath(String key) {
        return getPath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        CacheItem item = itemFor(key);
        item.tempPath = tempPath;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        setProgress(key, progress, itemFor(key).state);
    }

    public synchronized void setProgress(String key, int progress, CacheState state) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    public synchronized void setCompleted(String key, boolean completed) {
        CacheItem item = itemFor(key);
        item.keep = completed;
        changed(key, item);
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileName(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, UTF8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + '\t' + item.state.name() + '\t' + item.keep + '\t'
                    + item.fileName + '\t' + item.tempPath + '\t' + item.progress + '\n');
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            CacheItem item = new CacheItem();
            try {
                item.state = CacheState.valueOf(fields[1]);
                item.keep = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
                item.tempPath = fields[4];
                item.progress = Integer.parseInt(fields[5]);
            } catch (RuntimeException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
            items.put(fields[0], item);
        }
    }
}
