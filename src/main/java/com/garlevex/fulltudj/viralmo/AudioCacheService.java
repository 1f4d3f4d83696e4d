/*
 * Keeps the audio download cache for one current cache file inside an Android service and
 * coordinates the worker services that load, save, update and download it. Commands arrive through
 * onStartCommand or the public methods. Results come back as local broadcasts to four inner
 * receivers, which update the current AudioCacheMap and re-announce them as AudioCache broadcasts.
 * Maps are shared with other components through a static filename-keyed registry. A save starts
 * when status changes are newer than the last completed save. Each started download raises a
 * counter that keeps the service in the foreground until the count returns to zero.
 */
package com.garlevex.fulltudj.viralmo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Static registry shared by all instances, created on first registration. ConcurrentHashMap
     * allows access from several threads but rejects null values, which is why registerCache
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    // Keys of downloads started by this service that have not finished yet.
    private Set<String> pendingDownloads;

    /**
     * Count of downloads that hold the foreground notification; download raises it and
     * finishDownload lowers it, clamping at zero.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * These setters and the similar ones below do nothing once onDestroy has set currentMap to
     * null.
     */
    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * A null or empty filename is ignored; a null map unregisters the name, so registerCache(name,
     * null) works as a removal.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ((filename != null) && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    private CacheBinding.Listener externalListener;

    /**
     * Declared before currentMap because instance field initializers run in textual order; placed
     * later, null would be handed to the map below.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The failure message includes the path the map reported, formatted through the
                // string resource.
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The statusListener field is initialized after this line, so this first map gets its status
     * listener only in onCreate.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Empty means no cache file has been chosen yet; switchCurrentFile treats that case specially.
     */
    private String currentFilename = "";
    /**
     * Name of the load in progress, used to drop duplicate load requests and to match loader
     * results.
     */
    private String loadingFilename;
    /**
     * Cleared when its load starts or finishes; when non-empty at the end of a save, that file's
     * load starts.
     */
    private String queuedFilename = "";
    /**
     * Name of the save in progress; startSaver refuses a second save of the same name until a
     * saver result clears it.
     */
    private String savingFilename;

    /**
     * Both timestamps start at 0, so the first status change after creation already counts as
     * unsaved.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Start time of the running save, copied into lastSaveMillis only when that save reports
     * success.
     */
    private long savingMillis;

    private CacheBinding.Listener statusListener = new CacheBinding.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            // Updating this timestamp is what makes hasChangedSinceSave return true and triggers
            // the next save.
            lastChangeMillis = System.currentTimeMillis();

            {
                Intent i = new Intent();
                i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILE, key);
                localBroadcastManager.sendBroadcast(i);
            }
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Only the current file is saved; called when the last download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentMap);
        }
    }

    // Remembers that a cache file is gone so it is not merged again.
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply writes in the background; mergeAndDelete reads this same key to skip
                    // files already recorded as gone.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            // A save request for the name already being saved is dropped, not queued.
            if (filename.equals(savingFilename) == false) {

                Intent si = new Intent(this, AudioCacheSaver.class);

                // The saver intent carries only the filename, so the map is registered under that
                // name before the saver starts.
                AudioCacheService.registerCache(filename, map);

                si.putExtra(EXTRA_FILENAME, filename);

                savingFilename = filename;
                // Captured before the save runs so that changes made during the save stay newer
                // than lastSaveMillis.
                savingMillis = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, si);
            }
        }
    }

    /**
     * Switches the service to a cache file. Without a registered map, a fresh map is made and an
     * asynchronous load starts; the loader's LOADED broadcast later calls this again with merging
     * on. With a registered map, that map is reused and takes over both listeners.
     */
    private void setCurrentFile(String filename, boolean mergeOldMap) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        // See if we're switching to a registered cache.
        if (cache == null) {
            // In this branch the previous map is replaced without merging; switchCurrentFile saves
            // it first when a file was already current.
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            AudioCacheService.registerCache(filename, currentMap);

            // Start loading the cache.
            loadFile(filename);
        } else {
            // Reuse the registered cache.
            cache.mapListener = mapListener;
            cache.statusListener = statusListener;

            // Merging is skipped when the registered map already is the current one, since it
            // would merge a map into itself.
            if (mergeOldMap && (currentMap != null) && (cache != currentMap)) {
                cache.mergeFrom(currentMap);
            }

            currentMap = cache;
        }

        currentFilename = filename;
    }

    /**
     * Example: save started at 1000 and confirmed, change at 1500, so 1500 > 1000 means unsaved;
     * with no change since, 1000 > 1000 is false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Folds another cache file into the current one. The loaded map from the registry takes the
     * current entries and becomes current under the current filename. The other file is deleted
     * from disk, marked not found and dropped from the registry. Returns false, changing nothing,
     * when no map was registered under that name or it is the current file.
     */
    private boolean mergeLoadedFile(String filename) {
        boolean merged = false;

        if ((filename != null) && (filename.length() > 0) && (filename.equals(currentFilename) == false)) {
            AudioCacheMap loadedMap = AudioCacheService.getCache(filename);

            if (loadedMap != null) {
                if (loadedMap != null) {
                    loadedMap.mapListener = this.mapListener;
                    loadedMap.statusListener = this.statusListener;

                    if ((loadedMap != currentMap) && (currentMap != null)) {
                        loadedMap.mergeFrom(currentMap);
                    }

                    currentMap = loadedMap;

                    // From here the current filename names the combined map, so the next save
                    // writes the merged entries.
                    AudioCacheService.registerCache(currentFilename, currentMap);
                }

                // getFileStreamPath resolves the name in the app's private files directory; the
                // deletion runs asynchronously and its result is ignored.
                File file = getFileStreamPath(filename);
                String delPath = file.getAbsolutePath();
                if (file.exists() == true) {
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onResult(boolean result) {
                        }
                    }).execute(delPath);
                }

                // Marking the file stops mergeAndDelete from loading it again later.
                markNotFound(this, filename);

                if ((filename != null) && (filename.length() > 0)) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }

                merged = true;
            }
        }

        return merged;
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All traffic with the worker services runs through the process-local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY map is treated like no map and replaced by a fresh one that this service can
        // fill.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Each filter below lists the actions its receiver's onReceive checks.
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_DOWNLOADED);
            filter.addAction(ACTION_BROADCAST_DOWNLOADING);
            filter.addAction(ACTION_BROADCAST_PROGRESS);
            filter.addAction(ACTION_BROADCAST_CANCELLED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_SAVED);
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the guard names lets the first save or load proceed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no worker result reaches the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is nulled, because startSaver needs the map; it stays
        // registered under the filename after this service ends.
        saveIfChanged();

        if (currentMap != null) {
            // Detaching the listeners stops a map that is still registered from calling back into
            // the destroyed service.
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * These extra and action names form the intent protocol with the loader, saver, updater and
     * downloader services; the receiver filters above use the same action strings.
     */
    private static final String EXTRA_FILENAME = "com.garlevex.fulltudj.viralmo.extra.FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.garlevex.fulltudj.viralmo.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.garlevex.fulltudj.viralmo.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.garlevex.fulltudj.viralmo.extra.TIMESTAMP";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.garlevex.fulltudj.viralmo.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILE = "com.garlevex.fulltudj.viralmo.extra.FILE";
    private static final String EXTRA_STATUS = "com.garlevex.fulltudj.viralmo.extra.STATUS";
    private static final String EXTRA_FROM_URI = "com.garlevex.fulltudj.viralmo.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garlevex.fulltudj.viralmo.extra.TO_PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garlevex.fulltudj.viralmo.extra.MERGE_AND_DELETE";
    private static final String EXTRA_OVERWRITE = "com.garlevex.fulltudj.viralmo.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.garlevex.fulltudj.viralmo.extra.ERROR_MESSAGE";

    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.garlevex.fulltudj.viralmo.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.garlevex.fulltudj.viralmo.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_PROGRESS = "com.garlevex.fulltudj.viralmo.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_CANCELLED = "com.garlevex.fulltudj.viralmo.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.garlevex.fulltudj.viralmo.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_SAVED = "com.garlevex.fulltudj.viralmo.AudioCacheSaver.broadcast.SAVED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garlevex.fulltudj.viralmo.extra.AUDIO_CACHE_FILENAME";

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does no work beyond starting the service; SET_ITEM and unknown actions are ignored
        // too.
        String action = intent.getAction();

        if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.START") == false) {
            if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing filename falls back to the current file.
                if (((filename == null) || (filename.length() == 0)) &&
                        (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save happens only if a status change is newer than
                // the last confirmed save.
                if ((intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false) || hasChangedSinceSave()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (((filename == null) || (filename.length() == 0)) &&
                        (currentFilename != null) && (currentFilename.length() > 0)) {
                    loadFile(currentFilename);
                } else {
                    loadFile(filename);
                }
            } else if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.SET_ITEM") == false) {
                if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals("com.garlevex.fulltudj.viralmo.AudioCache.action.DELETE")) {
                    deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder holding this service is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change the same builder; setOnlyAlertOnce
        // keeps those updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The set is dropped when it empties, so isPending treats null and empty the same way.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Example: with two active downloads, the first finish leaves 1 and keeps the foreground; the
     * second reaches 0, saves if changed and removes the notification. Extra calls clamp the count
     * back to 0.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last backslash if there is no slash.
     * Example: "a/b/c.mp3" gives "c.mp3", "c.mp3" stays unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        String result;
        if (path == null) {
            result = "";
        } else {
            result = path;
            int idx;
            idx = result.lastIndexOf('/');
            if (idx < 0) {
                idx = result.lastIndexOf('\\');
            }
            if (idx >= 0) {
                result = result.substring(idx + 1);
            }
        }
        return result;
    }

    /**
     * Sends an ERROR broadcast with an empty file extra, for failures not tied to a known key.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.ERROR");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String file) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.ERROR");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.ERROR");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.DELETED");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.SAVED");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.LOADED");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.garlevex.fulltudj.viralmo.AudioCache.broadcast.CANCELLED");
        i.addCategory(CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Handles FileDownloader results. An event applies when it names the current cache file or
     * when the current map already has the key. A finished download for another cache file is also
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The filename extra is the cache file that was current when download put it into the
            // downloader intent.
            boolean isCurrentFile = (filename != null) && filename.equals(currentFilename);

            if ((ACTION_BROADCAST_DOWNLOADING).equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Events tagged with another cache file are still applied when the current map
                    // contains the key.
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String path;
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ((ACTION_BROADCAST_DOWNLOADED).equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String path;
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // A canceled PendingIntent is ignored, so the download still counts as
                        // finished.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Read before removePending, which would otherwise make isPending false
                        // and skip the finishDownload that balances the counter.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);

                        if (wasPending) {
                            finishDownload();
                        }
                    }

                    // A download for another cache file is recorded in that file by AudioCacheUpdater.
                    if (isCurrentFile == false) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (filename != null && filename.length() > 0) {
                            if ((fromUri != null) && (fromUri.length() > 0) &&
                                    (path != null) && (path.length() > 0)) {
                                // The original extras are copied first; the filename, key and path
                                // put afterwards overwrite any copies of the same names.
                                Intent updateIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);

                                if (intent != null) {
                                    updateIntent.putExtras(intent.getExtras());
                                }

                                updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                updateIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.KEY", fromUri);
                                updateIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PATH", path);

                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            } else if ((ACTION_BROADCAST_PROGRESS).equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // The byte counts are narrowed to int for the progress bar; values above
                        // Integer.MAX_VALUE do not fit.
                        long progress = intent.getLongExtra("com.garlevex.fulltudj.viralmo.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garlevex.fulltudj.viralmo.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filePart = (path != null) ? fileNameOf(path) : "";

                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) total, (int) progress, false);
                        Notification n;
                        n = builder.build();
                        // Uses the same id as startForeground in download, so this replaces the
                        // foreground notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ((ACTION_BROADCAST_CANCELLED).equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.State.CANCELLED);

                        // Only downloads counted by this service lower the counter, which keeps
                        // activeDownloads from dropping for foreign events.
                        if (isCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            } else if ((ACTION_BROADCAST_ERROR).equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.State.ERROR);

                        // A message from the downloader is passed on; without one, the generic
                        // error broadcast is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each result counts only when its filename equals savingFilename, so
     * results for other saves are ignored; every matching result clears the guard and starts a
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = null;

            filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((ACTION_BROADCAST_SAVED).equals(action)) {
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Changes made while the saver wrote are newer than its start, so they stay
                    // unsaved.
                    lastSaveMillis = savingMillis;

                    broadcastSaved(filename);
                    savingFilename = "";

                    // A non-empty queuedFilename starts loading only after the save ends.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both normal loads and merge-and-delete loads, which the
     * MERGE_AND_DELETE extra tells apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = null;

            filename = intent.getStringExtra(EXTRA_FILENAME);

            if ("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge load changes the current map, so a successful merge counts as a
                    // change to be saved.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeLoadedFile(filename)) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merging on, entries gathered in the interim map while the load ran
                        // are merged into the loaded map.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Marked as changed so the merged result is written back by the next save.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge source is recorded so mergeAndDelete does not request it again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge-load errors are dropped silently; only the tracked normal load reports an
                // error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == false) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file, releasing
     * the counter only for keys this service has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.PATH");

                    // The autoplay intent travels in the extras copied into the updater intent by
                    // FileDownloaderReceiver.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        removePending(key);

                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Starts loading the given cache file unless it is already being loaded.
     *
     * @param filename The name of the file to load.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // A second request for the name already loading is dropped; loadingFilename is cleared
            // again by the loader receiver.
            if (filename.equals(loadingFilename) == false) {

                Intent li = new Intent(this, AudioCacheLoader.class);

                li.putExtra(EXTRA_FILENAME, filename);

                loadingFilename = filename;

                // Started with startService, unlike the saver and updater, which use
                // startForegroundService.
                this.startService(li);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Same as download without overwrite, autoplay or autoplay intent.
     */
    public final boolean downloadIfNeeded(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the download is pending, has started, or the file is already cached. It
     * returns false when there is no connection or the arguments are not usable. The notification
     * is shown, and the count raised, only when a download starts. A path that does not exist on
     * disk causes a new download even for a cached entry.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent) {
        boolean started = false;

        // A key already pending returns true at once, so repeated calls never start a second
        // download.
        if (isPending(fromUri)) {
            started = true;
        } else {
            if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                // A download starts when overwrite is set, the key is not cached, or the recorded
                // path no longer exists on disk.
                if (overwrite || (currentMap.isCached(fromUri) == false) ||
                        (new File(currentMap.getPath(fromUri)).exists() == false)) {
                    started = true;

                    // With no connection, started goes back to false and nothing changes: no
                    // count, no state, no pending key.
                    if (ConnectivityUtil.isConnected()) {
                        Notification n = getNotificationBuilder().setContentText("").build();
                        // Raised before startForeground; FileDownloaderReceiver or
                        // AudioCacheUpdaterReceiver lowers it when the download ends.
                        ++activeDownloads;
                        startForeground(R.id.audio_download_notification, n);

                        // The entry is queued and given a freshly created path inside the cache
                        // directory, which is created if missing.
                        currentMap.setState(fromUri, CacheItem.State.QUEUED);
                        new File(currentMap.getCacheDir()).mkdirs();
                        String newPath = currentMap.createPath(fromUri);
                        currentMap.setPath(fromUri, newPath);

                        Intent dl = new Intent(this, FileDownloader.class);

                        dl.putExtra(EXTRA_FROM_URI, fromUri);
                        dl.putExtra(EXTRA_TO_PATH, currentMap.getPath(fromUri));
                        dl.putExtra("com.garlevex.fulltudj.viralmo.extra.ACCEPT_HEADER", "audio/*");
                        dl.putExtra(EXTRA_AUTOPLAY, playWhenReady);
                        dl.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        dl.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            dl.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader always receives false here, whatever the caller passed as
                        // overwrite.
                        dl.putExtra(EXTRA_OVERWRITE, false);

                        ArrayList<String> badMimeTypes = new ArrayList<>();
                        badMimeTypes.add("text/html");
                        dl.putStringArrayListExtra("com.garlevex.fulltudj.viralmo.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                        startService(dl);

                        // Marking the key pending lets the result receivers decide whether this
                        // service must release the counter.
                        addPending(fromUri);
                    } else {
                        started = false;
                    }
                } else {
                    // A cached file that still exists only gets its state reset to READY and an
                    // ALREADY_IN_CACHE broadcast.
                    currentMap.setState(fromUri, CacheItem.State.READY);
                    String path = currentMap.getPath(fromUri);
                    broadcastAlreadyCached(fromUri, path);
                    started = true;
                }
            }
        }

        return started;
    }

    /**
     * Sends a cancel request to FileDownloader; the counter is released only when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.State status = currentMap.getState(fromUri);

            // Entries in any other state are left alone, because no download is queued or running
            // for them.
            if ((status == CacheItem.State.QUEUED) ||
                    (status == CacheItem.State.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.garlevex.fulltudj.viralmo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when a cached entry was found. Deleting the file runs asynchronously. If the file
     * is already gone, the entry is reset at once without a DELETED broadcast.
     */
    public final boolean deleteCached(final String key) {
        boolean deleting = false;

        if ((currentMap != null) && (key != null) && (key.length() > 0)) {
            if (currentMap.isCached(key)) {
                deleting = true;
                String delPath = currentMap.getPath(key);

                if ((delPath != null) && (delPath.length() > 0)) {
                    File file = new File(delPath);

                    if (file.exists()) {
                        final String path = delPath;
                        // The map is captured now, so if the current file changes before deletion
                        // ends, the callback still updates the map that held the entry.
                        final AudioCacheMap map = currentMap;

                        new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already gone is reset at once; an empty path returns true without
                        // changing the entry.
                        currentMap.setDownloaded(key, false);
                        currentMap.setState(key, CacheItem.State.READY);
                    }
                }
            }
        }

        return deleting;
    }

    /**
     * Switching to the current name does nothing. With no current name yet, the interim map is
     * merged into the new file's map. Otherwise the old map is registered and saved, then the new
     * file is taken without merging.
     */
    public final void switchCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Registering first keeps the old map reachable by name while it is saved and
                // after it stops being current.
                AudioCacheService.registerCache(currentFilename, currentMap);
                saveFile(currentFilename);
            }

            // Also reached when currentMap is null, as after onDestroy, which skips the save.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to load another cache file so LOADED can merge it into the current map and
     * delete it. Files marked not found and the current file are skipped. No load guard is set, so
     * this can run beside a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean markedMissing = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    markedMissing = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if ((markedMissing == false) && (filename.equals(currentFilename) == false)) {
                Intent li = new Intent(this, AudioCacheLoader.class);

                li.putExtra(EXTRA_FILENAME, filename);
                // This flag routes the loader's result to mergeLoadedFile and keeps merge failures
                // out of the normal load error handling.
                li.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(li);
            }
        }
    }

    public final boolean isDownloaded(String key) {
        boolean isDownloaded;
        if (currentMap != null) {
            // True whenever the current map has an entry for the key, whatever its download state.
            isDownloaded = currentMap.contains(key);
        } else {
            isDownloaded = false;
        }
        return isDownloaded;
    }

    public final boolean isInCache(String key) {
        boolean isInCache;
        if (currentMap != null) {
            isInCache = currentMap.isCached(key);
        } else {
            isInCache = false;
        }
        return isInCache;
    }

    public final String getCachePath(String key) {
        String cachePath;
        if (currentMap != null) {
            cachePath = currentMap.getPath(key);
        } else {
            // After onDestroy these getters return fallbacks: false, an empty path, or
            // CacheItem.empty().
            cachePath = "";
        }
        return cachePath;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

}
