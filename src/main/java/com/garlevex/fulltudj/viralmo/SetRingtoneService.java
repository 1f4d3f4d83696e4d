package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an AudioItem the default ringtone, notification or alarm sound: its audio (an asset under
 * AUDIO_FOLDER, or a remote file from the cache or downloaded) is copied into the public Ringtones,
 * Notifications or Alarms folder as a MediaStore row and set with RingtoneManager. It then
 * broadcasts RINGTONE_SET, or ERROR with the failure in MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.garlevex.fulltudj.viralmo.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            setSound(intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ERROR).putExtra(MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the MediaStore places the file (DATA may not be set) and the
                // audio is written through the new row.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies the input to the output, then closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }

    /** An asset is read below the folder; a remote file from its cached copy, else downloaded. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map != null && map.isCached(item.url) && new File(map.getPath(item.url)).exists()) {
            return new FileInputStream(map.getPath(item.url));
        }
        return new URL(item.url).openConnection().getInputStream();
    }
}
