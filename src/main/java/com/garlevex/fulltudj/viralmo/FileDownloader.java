package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. It broadcasts DOWNLOADING
 * when a transfer starts, PROGRESS now and then, and for each request exactly one of
 * DOWNLOADED, CANCELLED or ERROR; every broadcast carries all extras of the request. A CANCEL
 * intent is taken in onStartCommand, so it reaches a queued download as well as a running one.
 */
public class FileDownloader extends IntentService {

    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

    // Cancel times by FROM_URI: a download of that URI requested at or before the time is cancelled.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Marks a cancel at once. The cancel intent is still queued, behind every download it can
     * cover, and clears the mark there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.remove(from);
            return;
        }
        Intent result = broadcast("CANCELLED", intent);
        if (!isCancelled(from, time)) {
            send(broadcast("DOWNLOADING", intent));
            File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
                int code = connection.getResponseCode();
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code / 100 != 2 || (unacceptable != null && unacceptable.contains(type))) {
                    result = broadcast("ERROR", intent).putExtra(EXTRA_ERROR_MESSAGE, "HTTP " + code + " " + type);
                } else if (copy(connection, file, intent, from, time)) {
                    result = broadcast("DOWNLOADED", intent);
                }
            } catch (Exception e) {
                result = broadcast("ERROR", intent).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A cancelled or failed download leaves no partial file.
            if (!result.getAction().endsWith("DOWNLOADED")) {
                file.delete();
            }
        }
        send(result);
    }

    /** Copies the response body into file; returns false when cancelled on the way. */
    private boolean copy(HttpURLConnection connection, File file, Intent request, String from, long time) throws Exception {
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long shown = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (isCancelled(from, time)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // At most two progress broadcasts a second.
                if (System.currentTimeMillis() - shown >= 500) {
                    shown = System.currentTimeMillis();
                    send(broadcast("PROGRESS", request).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        }
        return true;
    }

    private boolean isCancelled(String from, long time) {
        Long cancelTime = cancels.get(from);
        return cancelTime != null && time <= cancelTime;
    }

    private static Intent broadcast(String name, Intent request) {
        return new Intent(P + "FileDownloader.broadcast." + name).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
