package com.garlevex.fulltudj.viralmo;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: cache items by key (the track URL). The methods are synchronized because the
 * cache tasks and services use maps off the main thread. Every change of an item is told to the
 * status listener. The cache directory comes from the context given once to init().
 */
public class AudioCacheMap {

    interface MapListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    private static Context context;

    CacheBinding.Listener statusListener;
    MapListener mapListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener listener) {
        mapListener = listener;
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** The folder of the downloaded files, <files dir>/audio_cache. */
    String getCacheDir() {
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    synchronized void setState(String key, CacheItem.State state) {
        CacheItem item = items.get(key);
        if (item == null || item.state != state) {
            item = put(key, item);
            item.state = state;
            changed(key, item);
        }
    }

    synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.State.NONE : item.state;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);
        if (item == null || item.downloaded != downloaded) {
            item = put(key, item);
            item.downloaded = downloaded;
            changed(key, item);
        }
    }

    /** Sets the saved play position. */
    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item == null || item.progress != progress) {
            item = put(key, item);
            item.progress = progress;
            changed(key, item);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** Returns a copy of the item, or a blank one for an unknown key. */
    synchronized CacheItem getItem(String key) {
        return copy(items.get(key));
    }

    /**
     * Returns the full path of the key's file, or of a bare file name in the cache directory,
     * or "" when there is none.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filename
                : (key.indexOf('/') < 0 && key.indexOf('\\') < 0 ? key : "");
        return name.length() > 0 ? new File(getCacheDir(), name).getPath() : "";
    }

    /** Keeps the file name of path for key. */
    synchronized void setPath(String key, String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        CacheItem item = items.get(key);
        if (item == null || !item.filename.equals(name)) {
            item = put(key, item);
            item.filename = name;
            changed(key, item);
        }
    }

    /** A path in the cache directory, the same for the same key, with the URL's extension. */
    String createPath(String key) {
        String last = Uri.parse(key).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + (dot >= 0 ? last.substring(dot) : "")).getPath();
    }

    /** Copies the entries of other into this map; other's entry wins for the same key. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                items.put(e.getKey(), copy(e.getValue()));
            }
        }
    }

    /**
     * Reads an index written by write(). A download that was running when it was written is
     * queued again.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        if (data.readInt() != VERSION) {
            throw new IOException("Unknown cache index version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = data.readInt(); n > 0; n--) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.filename = data.readUTF();
            item.downloaded = data.readBoolean();
            String state = data.readUTF();
            for (CacheItem.State s : CacheItem.State.values()) {
                if (s.name().equals(state)) {
                    item.state = s == CacheItem.State.DOWNLOADING ? CacheItem.State.QUEUED : s;
                }
            }
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes the index: version, count, then key, file name, downloaded, state, position. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.filename);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    private CacheItem put(String key, CacheItem item) {
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = CacheItem.empty();
        if (item != null) {
            c.downloaded = item.downloaded;
            c.state = item.state;
            c.filename = item.filename;
            c.progress = item.progress;
        }
        return c;
    }
}
