package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag is passed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
