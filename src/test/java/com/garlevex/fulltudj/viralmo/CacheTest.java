/*
 * Tests the audio cache end to end under Robolectric: tracks are downloaded, cancelled, deleted,
 * rewound and played by picking entries from the track rows' context menus on the two screens, and
 * the cache service is also driven directly with the intents Android would send. Each test gets an
 * AndroidHost that delivers started services, serves the audio files locally and waits on
 * conditions, plus the AudioCacheService it created. A simulated Wi-Fi connection is set up before
 * each test, and the host is closed after it. Some tests build a second host on purpose, to check
 * what the saved index file carries into a new process.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The audio cache as a user meets it through both screens' track menus, and as Android drives its service. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Package prefix shared by the service's intent actions, extras and broadcasts, such as P +
     * "AudioCache.action.SAVE_CACHE".
     */
    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String EVENING = "http://localhost:8089/audio/evening.wav";
    private static final String NIGHT = "http://localhost:8089/audio/night.wav";
    /**
     * Menu group ids of the cache entries, as the tests use them: 11 downloads then plays, 12
     * downloads, 13 cancels a running download and 19 deletes the downloaded file. groups()
     * filters a row's menu down to these.
     */
    private static final Integer[] CACHE = {11, 12, 13, 19};
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The host and the cache must exist before serveData is called on the host further down.
        newProcess();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts online, because the first download test expects choosing Download to do nothing
        // when there is no active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.serveData();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Download (group 12) fetches the file with a notification, and the saved index comes back in a new process. */
    @Test
    public void downloadIsSavedAndLoadedOnTheNextStart() throws Exception {
        ActivityController<Audio589211> screen = host.open(Audio589211.class);
        int row = row(screen.get(), "Evening");
        // Offline it starts nothing and leaves no notification.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // A null active network is how the test makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.choose(screen.get(), row, 12);
        assertEquals(0, notifications());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        host.choose(screen.get(), row, 12);
        // Right after the menu choice the item is only QUEUED, with a single notification; the
        // download itself finishes later on another thread.
        assertEquals(CacheItem.State.QUEUED, cache.getCacheItem(EVENING).state);
        assertEquals(1, notifications());
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.DOWNLOADED);
        File file = new File(cache.getCachePath(cache.getCacheItem(EVENING).filename));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        // The downloaded file is expected to hold exactly 2048 zero bytes, the body the local
        // server sends for this URL.
        assertArrayEquals(new byte[2048], Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(EVENING));
        // Closing before the index file audio_cache.dat exists would give the new process nothing
        // to load.
        host.waitFor(() -> notifications() == 0 && app.getFileStreamPath("audio_cache.dat").exists());
        host.close();
        // A fresh host and service stand in for a restart; the DOWNLOADED state and the same file
        // path can only come from the saved index.
        newProcess();
        screen = host.open(Audio589211.class);
        host.waitFor(() -> cache.isInCache(EVENING));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(EVENING).state);
        assertEquals(file.getPath(), cache.getCachePath(cache.getCacheItem(EVENING).filename));
        // The sync at the next screen start keeps a download whose file is there.
        screen.pause().stop().restart().resume();
        host.settle();
        // The marker task goes onto AsyncTask.SERIAL_EXECUTOR, which runs tasks one at a time in
        // order, so once it has run, every task queued there before it has finished, including any
        // sync the screen restart queued.
        AtomicBoolean synced = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> synced.set(true));
        host.waitFor(synced::get);
        assertTrue(cache.isInCache(EVENING));
        // With the file in place, the cache entries on the menu shrink to Delete download alone.
        assertEquals(Arrays.asList(19), groups(screen.get(), row, CACHE));
    }

    /** Download and play (group 11) plays the downloaded copy when it is done; Delete download (19) deletes it. */
    @Test
    public void downloadAndPlayThenDeleteFromTheSecondScreen() throws Exception {
        ActivityController<Audio589222> screen = host.open(Audio589222.class);
        int row = row(screen.get(), "Night Walk");
        // An uncached track offers only Download and play and Download.
        assertEquals(Arrays.asList(11, 12), groups(screen.get(), row, CACHE));
        host.choose(screen.get(), row, 11);
        String path = cache.getCachePath(cache.getCacheItem(NIGHT).filename);
        // The cached file's path is known only once the item exists, so its fake media is
        // registered after the choice and before the player is waited on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        assertEquals(NIGHT, player.getCurrentItem().url);
        // isStreaming false shows the player opened the local copy and not the URL.
        assertFalse(player.isStreaming());
        assertTrue(cache.isInCache(NIGHT));

        host.choose(screen.get(), row, 19);
        host.waitFor(() -> !cache.isInCache(NIGHT));
        assertFalse(new File(path).exists());
        // Deleting sets the item back to READY instead of dropping it.
        assertEquals(CacheItem.State.READY, cache.getCacheItem(NIGHT).state);
    }

    /** The notification shows a running download's progress; Cancel download (13) stops it, cancelDownload a queued one; no file stays. */
    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Declares 4096 bytes, sends 2048, then waits on the latch for up to 10 s, so the download
        // stays running at exactly half while the test checks its progress and cancels it.
        host.server.createContext("/audio/evening.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2048]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[2048]);
            } catch (Exception e) {
                // the client went away
            }
        });
        ActivityController<Audio589211> screen = host.open(Audio589211.class);
        int row = row(screen.get(), "Evening");
        host.choose(screen.get(), row, 12);
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.DOWNLOADING);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's progress values are expected to match the bytes received, 2048 of a
        // 4096 maximum.
        host.waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS) == 2048);
        assertEquals(4096, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS_MAX));
        // A second download while one is running is accepted (true) but stays QUEUED behind it.
        assertTrue(cache.download(NIGHT, false, false, null));
        assertEquals(CacheItem.State.QUEUED, cache.getCacheItem(NIGHT).state);
        host.choose(screen.get(), row, 13);
        cache.cancelDownload(NIGHT);
        host.settle();
        // The latch is released only after both cancels, so the server handler finishes; its write
        // to a closed client lands in the empty catch.
        release.countDown();
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.CANCELLED
                && cache.getCacheItem(NIGHT).state == CacheItem.State.CANCELLED && notifications() == 0);
        assertFalse(new File(cache.getCachePath(cache.getCacheItem(EVENING).filename)).exists());
        assertFalse(new File(cache.getCachePath(cache.getCacheItem(NIGHT).filename)).exists());
        // Once the download is cancelled, the row offers Download and play and Download again.
        assertEquals(Arrays.asList(11, 12), groups(screen.get(), row, CACHE));
    }

    /** A text/html answer to a download is an ERROR and leaves nothing in the cache. */
    @Test
    public void htmlPageIsAnError() throws Exception {
        // Overrides the WAV body with an HTML page so the download gets a text/html content type.
        host.serve("/audio/evening.wav", "text/html; charset=utf-8", "<html><body>Not here</body></html>".getBytes("UTF-8"));
        ActivityController<Audio589211> screen = host.open(Audio589211.class);
        host.choose(screen.get(), row(screen.get(), "Evening"), 12);
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.ERROR && notifications() == 0);
        assertFalse(cache.isInCache(EVENING));
        assertFalse(new File(cache.getCachePath(cache.getCacheItem(EVENING).filename)).exists());
    }

    /** Rewind (18) resets the saved position; pause (16) and stop (17) are offered for, and act on, the current track. */
    @Test
    public void rewindPauseAndStopFromTheSecondScreen() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NIGHT), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio589222> screen = host.open(Audio589222.class);
        int row = row(screen.get(), "Night Walk");
        // A stored position of 5000 ms gives Rewind (18) something to set back to 0.
        cache.setProgress(NIGHT, 5000);
        host.choose(screen.get(), row, 18);
        assertEquals(0, cache.getCacheItem(NIGHT).progress);
        host.choose(screen.get(), row, 14);
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        // Pause and stop are offered on the playing row and on no other row, as the Chime row
        // shows.
        assertEquals(Arrays.asList(16, 17), groups(screen.get(), row, 16, 17));
        assertEquals(Arrays.asList(), groups(screen.get(), row(screen.get(), "Chime"), 16, 17));
        host.choose(screen.get(), row, 16);
        host.waitFor(player::isPaused);
        host.choose(screen.get(), row, 17);
        host.waitFor(player::isStopped);
    }

    /** CacheSyncTask drops the flag of a download whose file is gone and shows the playing track as STREAMING. */
    @Test
    public void syncFollowsFilesAndThePlayer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EVENING), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audio589211> screen = host.open(Audio589211.class);
        int row = row(screen.get(), "Evening");
        host.choose(screen.get(), row, 12);
        host.waitFor(() -> cache.isInCache(EVENING));
        // Removes the file without telling the cache, so the cache still marks it as downloaded
        // while playback has to stream.
        assertTrue(new File(cache.getCachePath(cache.getCacheItem(EVENING).filename)).delete());
        host.choose(screen.get(), row, 14);
        AudioService player = host.service(AudioService.class);
        host.waitFor(player::isPlaying);
        assertTrue(player.isStreaming());
        // Restarting the screen starts the sync, which is expected to notice the missing file and
        // the streaming player.
        screen.pause().stop().restart().resume();
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.STREAMING);
        assertFalse(cache.isInCache(EVENING));
    }

    /** The DOWNLOAD, SAVE_CACHE, LOAD_CACHE and DELETE intents work when sent straight to the service. */
    @Test
    public void serviceIntents() throws Exception {
        AtomicInteger saves = new AtomicInteger();
        // The receiver counts SAVED broadcasts; each finished save is expected to send one.
        IntentFilter savedFilter = new IntentFilter(P + "AudioCache.broadcast.SAVED");
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves.incrementAndGet();
            }
        }, savedFilter);
        // The SAVE_CACHE intents below write into the index named here.
        cache.switchCurrentFile("audio_cache.dat");
        cache.setProgress(NIGHT, 777);
        send("SAVE_CACHE", null, "");
        File index = app.getFileStreamPath("audio_cache.dat");
        host.waitFor(() -> saves.get() == 1);
        AudioCacheMap saved = read(index);
        assertEquals(777, saved.getItem(NIGHT).progress);
        // A status change after the saver has written, but before its result is heard, is saved by
        // the next SAVE_CACHE with ONLY_IF_CHANGED.
        cache.setStatus(NIGHT, CacheItem.State.STOPPED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        host.service(AudioCacheSaver.class);
        host.services.get(AudioCacheSaver.class).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        // Polls the file every 10 ms, up to 1000 times, until the saver has written STOPPED; the
        // short sleep after it leaves a gap before the next status change.
        for (int wait = 0; read(index).getState(NIGHT) != CacheItem.State.STOPPED && wait < 1000; wait++) {
            AndroidHost.sleep(10);
        }
        AndroidHost.sleep(2);
        // PAUSED is set after STOPPED was written but before the second SAVED broadcast is waited
        // for, which is the window ONLY_IF_CHANGED must still save.
        cache.setStatus(NIGHT, CacheItem.State.PAUSED);
        host.waitFor(() -> saves.get() == 2);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.waitFor(() -> saves.get() == 3);
        // The third save carries PAUSED, so a change made in that window is not lost.
        assertEquals(CacheItem.State.PAUSED, read(index).getState(NIGHT));
        // Marks EVENING as downloaded in the index on disk with no file behind it; LOAD_CACHE then
        // shows it as in the cache from the flag alone.
        saved.setDownloaded(EVENING, true);
        try (OutputStream out = new FileOutputStream(index)) {
            saved.write(out);
        }
        send("LOAD_CACHE", null, "");
        host.waitFor(() -> cache.isInCache(EVENING));
        // Flagged but without its file: DOWNLOAD fetches it.
        send("DOWNLOAD", EVENING, null);
        host.waitFor(() -> cache.getCacheItem(EVENING).state == CacheItem.State.DOWNLOADED && notifications() == 0);
        File file = new File(cache.getCachePath(cache.getCacheItem(EVENING).filename));
        assertTrue(file.exists());
        send("DELETE", EVENING, null);
        host.waitFor(() -> !cache.isInCache(EVENING));
        assertFalse(file.exists());
    }

    /** The second screen merges its old Audio589222_cache.dat into audio_cache.dat and deletes it. */
    @Test
    public void oldScreenIndexIsMergedAndDeleted() throws Exception {
        // Builds an index in the format the second screen read before, under its own file name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://localhost:8089/old.wav", true);
        try (OutputStream out = app.openFileOutput("Audio589222_cache.dat", 0)) {
            old.write(out);
        }
        host.open(Audio589222.class);
        host.waitFor(() -> !app.getFileStreamPath("Audio589222_cache.dat").exists());
        // After the merge the entry is in the shared audio_cache.dat index as well as in the
        // service's current cache.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("http://localhost:8089/old.wav"));
        assertTrue(cache.isInCache("http://localhost:8089/old.wav"));
    }

    /** A download that finishes after its index stopped being the current one is written into that index file. */
    @Test
    public void downloadForAnotherIndexIsWrittenThere() throws Exception {
        // Starts the download while other.dat is the current index and switches back at once, so
        // it finishes under a different current file.
        cache.switchCurrentFile("other.dat");
        cache.download(EVENING, false, false, null);
        cache.switchCurrentFile("audio_cache.dat");
        File other = app.getFileStreamPath("other.dat");
        host.waitFor(() -> notifications() == 0 && other.exists()
                && AudioCacheService.getCache("other.dat").getState(EVENING) == CacheItem.State.DOWNLOADED);
        AudioCacheMap written = read(other);
        assertTrue(written.isCached(EVENING));
        assertEquals(CacheItem.State.DOWNLOADED, written.getState(EVENING));
        assertTrue(new File(written.getPath(EVENING)).exists());
        // The current index never gets the download; only other.dat records it.
        assertFalse(cache.isDownloaded(EVENING));
    }

    /** What a new process starts from: nothing left to start, a new host. */
    private void newProcess() {
        // Clears services started by the previous host so the new one does not deliver them again.
        shadowOf(app).clearStartedServices();
        host = new AndroidHost(app);
        cache = host.service(AudioCacheService.class);
    }

    private static AudioCacheMap read(File index) throws Exception {
        try (FileInputStream in = new FileInputStream(index)) {
            return AudioCacheMap.read(in);
        }
    }

    private void send(String action, String uri, String filename) {
        // Passes the track URL and file name as extras; tests that give neither pass null and "".
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.FILENAME", filename));
        host.settle();
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Looks only at rows attached to the RecyclerView, so the title must be on screen; returns the
     * adapter position, or fails the test with an AssertionError.
     */
    private static int row(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                return list.getChildAdapterPosition(row);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Which of the given groups the row's menu offers. */
    private List<Integer> groups(Activity screen, int row, Integer... wanted) {
        ContextMenuBuilder menu = host.menu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // retainAll keeps the menu's order and any repeats, so the expected lists are written in
        // menu order.
        groups.retainAll(Arrays.asList(wanted));
        return groups;
    }
}
