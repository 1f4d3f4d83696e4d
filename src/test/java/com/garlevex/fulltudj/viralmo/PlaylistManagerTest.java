/*
 * Runs both playlist manager services under Robolectric against the host's local server, and
 * checks their work through the local broadcasts they send and the STATUS they store in shared
 * preferences. Each test starts a manager with an intent built by request or expand, then await
 * blocks until listen has recorded the expected broadcast names and compares them in order. The
 * managers hold their lists in statics, so each test seeds them through setCurrentPlaylist or
 * setLoadedPlaylist before an expansion. Latches shared with the server handler let a test hold a
 * fetch or the worker thread while a CANCEL arrives.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras for both managers share this one prefix, while actions and broadcasts use each
     * manager's own prefix from getActionPrefix.
     */
    static final String X = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.";
    static final String P1 = Audio589211_PlaylistManager.getActionPrefix();
    static final String P2 = Audio589222_PlaylistManager.getActionPrefix();
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    private final List<String> heard = new ArrayList<>();
    /**
     * Volatile because the server handler reads these latches on its own thread, and each cancel
     * pass replaces them before starting the expansion.
     */
    private volatile CountDownLatch fetching;
    private volatile CountDownLatch gate;

    @After
    public void tearDown() {
        host.close();
    }

    /** Audio589211's manager expands a playlist entry into its tracks, saves them with a timestamp and loads them back. */
    @Test
    public void audio589211ManagerExpandsSavesAndLoads() throws Exception {
        host.serveData();
        listen(host, P1, heard);
        // The seeded list has only a key; EXPAND fills in the tracks from the resource arrays and
        // the M3U it fetches.
        Audio589211_PlaylistManager.setCurrentPlaylist(unexpanded("Audio589211/playlist_1028323_845159_589211"));
        long before = System.currentTimeMillis();
        // SAVE_AFTER_EXPANDING, set in expand, is why PLAYLIST_SAVED is expected right after
        // PLAYLIST_EXPANDED.
        host.app.startService(expand(Audio589211_PlaylistManager.class, P1, "Audio589211_playlist.json"));
        await(host, heard, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The saved stamp must fall between the moment before the request and the moment after the
        // save.
        long stamp = new JSONObject(read(host, "Audio589211_playlist.json")).getLong("timestamp");
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        // A max age of 86400000 ms is one day, so the file just written loads and the status
        // becomes FRESH.
        host.app.startService(request(Audio589211_PlaylistManager.class, P1, "LOAD", "Audio589211_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        await(host, heard, "PLAYLIST_LOADED");
        assertEquals("FRESH", status(host, P1));
        Playlist loaded = Audio589211_PlaylistManager.getCurrentPlaylist();
        // The expected item 1 uri is the wav url on the host's server at localhost:8089, and the
        // M3U entry is expected as Mix Radio with a LIVE source.
        assertEquals("Chime ASSET, http://localhost:8089/audio/night.wav Night Walk REMOTE, Mix Radio LIVE",
                loaded.getItem(0).title + " " + loaded.getItem(0).source + ", " + loaded.getUriAt(1) + " " + loaded.getItem(1).title
                + " " + loaded.getItem(1).source + ", " + loaded.getItem(2).title + " " + loaded.getItem(2).source);
        // The folder is expected to equal the part of the key before the slash.
        assertEquals("Audio589211", loaded.folder);
        host.app.startService(request(Audio589211_PlaylistManager.class, P1, "SAVE", "Audio589211_playlist.json"));
        await(host, heard, "PLAYLIST_SAVED");
    }

    /** In both managers an empty file name, a future-stamped file and a CANCEL during a load or an expansion end in their statuses. */
    @Test
    public void bothManagersEndFailuresAndCancelsInTheirStatus() throws Exception {
        host.serveData();
        // Every fetch under /playlists/ counts down fetching, then waits up to ten seconds for
        // gate before answering 404, so a CANCEL can arrive mid-fetch.
        host.server.createContext("/playlists/", exchange -> {
            fetching.countDown();
            hold(gate);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (Class<? extends IntentService> manager : Arrays.asList(Audio589211_PlaylistManager.class, Audio589222_PlaylistManager.class)) {
            String prefix = manager == Audio589211_PlaylistManager.class ? P1 : P2;
            // Characters 30 to 40 of the prefix give the file stem; the same slice builds the key
            // in the PLAY test.
            String file = prefix.substring(30, 41) + "_playlist.json";
            listen(host, prefix, heard);
            // An empty FILENAME fails the LOAD, and the SAVE below, sent with no FILENAME extra at
            // all, fails the save.
            host.app.startService(request(manager, prefix, "LOAD", ""));
            await(host, heard, "ERROR:ERROR_LOADING");
            host.app.startService(request(manager, prefix, "SAVE", null));
            await(host, heard, "ERROR:ERROR_SAVING");
            // The stamp lies an hour ahead, and the LOAD reports STALE even with a one-day max
            // age, so a future stamp is not taken as fresh.
            Files.write(new File(host.app.getFilesDir(), file).toPath(), ("{\"timestamp\":" + (System.currentTimeMillis() + 3600000L)
                    + ",\"id\":\"A/p\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[]}").getBytes("UTF-8"));
            host.app.startService(request(manager, prefix, "LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
            await(host, heard, "PLAYLIST_NOT_LOADED:STALE");

            // The CANCEL comes while the LOAD is queued on the busy worker thread.
            CountDownLatch worker = new CountDownLatch(1);
            // A blocking task posted on the IntentService's private looper, reached by reflection,
            // keeps the worker busy so the LOAD waits in its queue when the CANCEL comes.
            new Handler((Looper) ReflectionHelpers.getField(host.service(manager), "mServiceLooper")).post(() -> hold(worker));
            host.app.startService(request(manager, prefix, "LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", 0L));
            host.app.startService(request(manager, prefix, "CANCEL", null));
            // settle lets the CANCEL be handled before the worker is released to run the queued
            // LOAD.
            host.settle();
            worker.countDown();
            await(host, heard, "ERROR:CANCELLED_LOADING");
            host.services.remove(manager).destroy(); // stopSelf: the next request starts a new instance

            // The CANCEL comes while the expander fetches the playlist entry.
            fetching = new CountDownLatch(1);
            gate = new CountDownLatch(1);
            // Both statics are seeded on each pass because the loop sends each manager the same
            // expand intent.
            Audio589211_PlaylistManager.setCurrentPlaylist(unexpanded("A/p"));
            Audio589222_PlaylistManager.setLoadedPlaylist(unexpanded("A/p"));
            host.app.startService(expand(manager, prefix, file));
            // Once the handler has counted down, the fetch is in flight, so the CANCEL lands
            // mid-expansion.
            host.waitFor(() -> fetching.getCount() == 0);
            host.app.startService(request(manager, prefix, "CANCEL", null));
            host.settle();
            // Releasing the gate lets the 404 through; the expected outcome is still the cancel,
            // not an expansion error.
            gate.countDown();
            await(host, heard, "ERROR:CANCELLED_EXPANDING");
            assertEquals("CANCELLED_EXPANDING", status(host, prefix));
        }
    }

    /** In both managers an expansion hands the expanded list to a PLAY that waits for its list, whose saved file is missing. */
    @Test
    public void bothManagersHandTheExpandedListToAWaitingPlay() throws Exception {
        host.serveData();
        AudioService service = host.service(AudioService.class);
        for (Class<? extends IntentService> manager : Arrays.asList(Audio589211_PlaylistManager.class, Audio589222_PlaylistManager.class)) {
            String prefix = manager == Audio589211_PlaylistManager.class ? P1 : P2;
            String key = prefix.substring(30, 41) + "/p";
            listen(host, prefix, heard);
            Audio589211_PlaylistManager.setCurrentPlaylist(unexpanded(key));
            Audio589222_PlaylistManager.setLoadedPlaylist(unexpanded(key));
            // The PLAY carries this LOAD as a PendingIntent; once it is sent, missing.json makes
            // the manager answer NOT_FOUND.
            Intent load = request(manager, prefix, "LOAD", "missing.json").putExtra(X + "MAX_AGE_MILLISECS", 0L);
            host.app.startService(new Intent(AndroidHost.P + "audio.action.PLAY", null, host.app, AudioService.class)
                    .putExtra(AndroidHost.P + "extra.TRACK_INDEX", 1).putExtra(AndroidHost.P + "extra.PLAYLIST_ID", key)
                    .putExtra(AndroidHost.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, 0)));
            await(host, heard, "PLAYLIST_NOT_LOADED:NOT_FOUND");
            // The expansion then hands its list to the waiting PLAY, which asked for track index
            // 1.
            host.app.startService(expand(manager, prefix, "p.json"));
            await(host, heard, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            Playlist playing = service.getPlaylist();
            // Example: the expected text is the key, then index 1, then Night Walk, the title of
            // the second track.
            assertEquals(key + " 1 Night Walk", playing.id + " " + playing.currentIndex() + " " + service.getTitle());
        }
    }

    /**
     * Waits at most ten seconds and then returns even if the latch never opened, so a stuck step
     * runs on instead of hanging, while an interrupt fails the test.
     */
    private static void hold(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The list a screen hands its manager before an expansion: the key and nothing else. */
    static Playlist unexpanded(String key) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = key;
        return expander.build();
    }

    static Intent request(Class<?> manager, String prefix, String action, String file) {
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        // A null file leaves out the FILENAME extra entirely, unlike an empty string, which is
        // still sent.
        return file == null ? intent : intent.putExtra(X + "FILENAME", file);
    }

    /** The EXPAND of Audio589222's track arrays (a chime and an M3U playlist), saved afterwards. */
    static Intent expand(Class<?> manager, String prefix, String file) {
        // The Audio589222 arrays are used for both managers, so both expand to the same three
        // tracks.
        return request(manager, prefix, "EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.Audio589222_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio589222_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio589222_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio589222_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    static String read(AndroidHost host, String file) throws Exception {
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), file).toPath()), "UTF-8");
    }

    static String status(AndroidHost host, String prefix) {
        // The preferences file is named by the prefix without its last character; mode 0 is
        // private.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /** Records the manager's broadcasts as "NAME" or "NAME:STATUS". */
    static void listen(AndroidHost host, String prefix, List<String> heard) {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions reach the list; any other broadcast a manager sends is
        // not recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Dropping the prefix and the ten characters of broadcast. leaves the name; for
                // example, prefix + broadcast.ERROR with STATUS ERROR_SAVING is recorded as
                // ERROR:ERROR_SAVING.
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    /** Waits for the broadcasts, checks them and forgets them. */
    static void await(AndroidHost host, List<String> heard, String... expected) {
        // This waits only until enough entries arrive; settle then gives any further broadcast
        // time to land, so the exact comparison catches one too many.
        host.waitFor(() -> heard.size() >= expected.length);
        host.settle();
        assertEquals(Arrays.asList(expected), heard);
        // Clearing means each await checks only the broadcasts since the previous one.
        heard.clear();
    }
}
