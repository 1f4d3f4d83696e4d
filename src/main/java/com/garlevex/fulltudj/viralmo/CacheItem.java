package com.garlevex.fulltudj.viralmo;

/**
 * One entry of the audio cache index: the download flag, status, file name inside the cache
 * directory and the saved play position of a track.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    State state = State.NONE;
    // Bare file name inside AudioCacheMap.getCacheDir(), "" when there is none.
    String filename = "";
    int progress;

    /** Returns a new blank item: not downloaded, NONE, no file, position 0. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
