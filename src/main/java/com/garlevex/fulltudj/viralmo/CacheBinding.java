package com.garlevex.fulltudj.viralmo;

/**
 * What AudioCacheService offers its clients.
 */
public interface CacheBinding {

    /** Told of every status change of a cache entry. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
