package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME into that file of the app's
 * files and broadcasts SAVED, or ERROR (also when no map is registered). It is started as a
 * foreground service, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String EXTRA_FILENAME = P + "extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /** Writes map to filename + ".tmp" in the app's files, then renames it over filename. */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
            map.write(out);
        }
        File file = context.getFileStreamPath(filename);
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(file)) {
            throw new IOException("Unable to rename to " + file);
        }
    }

    /** The quiet notification the cache index writers show while in the foreground. */
    static Notification notification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }
}
