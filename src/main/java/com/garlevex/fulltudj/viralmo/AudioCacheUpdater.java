package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache index that is not the current one
 * (action SET_DOWNLOADED): KEY gets the file PATH, the downloaded flag and DOWNLOADED in the
 * map registered for AUDIO_CACHE_FILENAME, or else in that file's contents, and the file is
 * written. It broadcasts SAVED or ERROR with all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = P + "extra.KEY";
    private static final String EXTRA_PATH = P + "extra.PATH";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
