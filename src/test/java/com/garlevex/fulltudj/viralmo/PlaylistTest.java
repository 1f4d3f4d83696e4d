/*
 * Drives the two playlist screens and the Playlist class under Robolectric, reusing
 * PlaylistManagerTest's listen and await to check the Audio589222 manager's broadcasts as screens
 * start, refresh, stop and restart. rows settles the main looper and renders the recycler's rows
 * as one string of titles, a star for bold and any shown play state, which the screen tests
 * compare. The host's AudioService plays the tapped tracks, so a row's state follows its Playing
 * and Paused states. The last test builds a plain list with tracks and checks shuffle, repeat and
 * lookup without any screen.
 */
package com.garlevex.fulltudj.viralmo;

import static com.garlevex.fulltudj.viralmo.PlaylistManagerTest.await;
import static com.garlevex.fulltudj.viralmo.PlaylistManagerTest.P1;
import static com.garlevex.fulltudj.viralmo.PlaylistManagerTest.P2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The screen's saved list, kept in the app's files directory.
     */
    private static final String FILE = "Audio589222_playlist.json";
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    private final List<String> heard = new ArrayList<>();

    @After
    public void tearDown() {
        host.close();
    }

    /** Audio589222 expands and saves its list on first start, loads the file within a day and expands a day-old file again. */
    @Test
    public void audio589222ExpandsThenLoadsItsFileUntilItIsADayOld() throws Exception {
        host.serveData();
        PlaylistManagerTest.listen(host, P2, heard);
        long before = System.currentTimeMillis();
        // setup runs create, start and resume; with no saved file the LOAD reports NOT_FOUND and
        // an expansion follows, which is then saved.
        ActivityController<Audio589222> screen = Robolectric.buildActivity(Audio589222.class).setup();
        await(host, heard, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Chime, Night Walk, Mix Radio", rows(screen.get()));
        JSONObject saved = new JSONObject(PlaylistManagerTest.read(host, FILE));
        assertTrue(saved.getLong("timestamp") >= before && saved.getLong("timestamp") <= System.currentTimeMillis());
        // Track 2 comes from the M3U and is stored with the served radio url and a LIVE source.
        JSONObject live = saved.getJSONArray("tracks").getJSONObject(2);
        assertEquals("http://localhost:8089/radio2 LIVE", live.getString("url") + " " + live.getString("source"));
        // Destroying the screen saves the list once more.
        screen.pause().stop().destroy();
        await(host, heard, "PLAYLIST_SAVED");

        screen = Robolectric.buildActivity(Audio589222.class).setup();
        // Within a day the file loads instead of expanding, and the screen saves it again.
        await(host, heard, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals("Chime, Night Walk, Mix Radio", rows(screen.get()));
        screen.pause().stop().destroy();
        await(host, heard, "PLAYLIST_SAVED");

        File file = new File(host.app.getFilesDir(), FILE);
        // The stamp is set to one day and one minute ago, just past the one-day limit, so the next
        // start finds the file STALE and expands again.
        Files.write(file.toPath(), PlaylistManagerTest.read(host, FILE).replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - 86400000L - 60000L)).getBytes("UTF-8"));
        screen = Robolectric.buildActivity(Audio589222.class).setup();
        await(host, heard, "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Chime, Night Walk, Mix Radio", rows(screen.get()));
    }

    /** Refresh shows progress on its item until PLAYLIST_EXPANDED or ERROR_EXPANDING; onStop saves; onRestart loads (SAVED) or expands (EXPANDED). */
    @Test
    public void refreshShowsProgressUntilExpandedAndRestartLoadsOrExpands() throws Exception {
        host.serveData();
        PlaylistManagerTest.listen(host, P2, heard);
        ActivityController<Audio589222> screen = Robolectric.buildActivity(Audio589222.class).setup();
        await(host, heard, "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's expanded action view is what the test reads as its progress marker.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        await(host, heard, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Without the M3U page the expansion fails with ERROR_EXPANDING, and no save follows it.
        host.pages.remove("/playlists/mix.m3u");
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        await(host, heard, "ERROR:ERROR_EXPANDING");
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Serving the data again lets the later expansions succeed.
        host.serveData();

        // Only pause and stop, not destroy, so the restart goes through onRestart.
        screen.pause().stop();
        await(host, heard, "PLAYLIST_SAVED");
        screen.restart().start().resume();
        await(host, heard, "PLAYLIST_LOADED", "PLAYLIST_SAVED");
        screen.pause().stop();
        await(host, heard, "PLAYLIST_SAVED");
        // Overwriting STATUS with EXPANDED makes the next restart expand instead of load; commit
        // writes it before the restart runs.
        host.app.getSharedPreferences(P2.substring(0, P2.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        screen.restart().start().resume();
        await(host, heard, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Chime, Night Walk, Mix Radio", rows(screen.get()));
    }

    /** Audio589211's rows come at once from its arrays; tap and long press reach the screen; only the playing list's current row shows its state. */
    @Test
    public void audio589211RowsShowTheCurrentTrackAndItsPlayState() throws Exception {
        host.serveData();
        PlaylistManagerTest.listen(host, P1, heard);
        // Every source reports a 60000 ms duration and no preparation delay, so the shadow player
        // can start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = host.service(AudioService.class);
        ActivityController<Audio589211> first = Robolectric.buildActivity(Audio589211.class).setup();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // No broadcast is awaited: these rows come from the screen's arrays without the manager.
        assertEquals("Intro, Evening, Radio Live", rows(first.get()));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals("ASSET REMOTE LIVE", adapter.getItem(0).source + " " + adapter.getItem(1).source + " " + adapter.getItem(2).source);

        // Tapping the first row starts it in AudioService, after which its title turns bold and
        // its state shows.
        list.getChildAt(0).performClick();
        host.waitFor(() -> service.getState() == AudioService.State.Playing);
        assertEquals("Intro* Playing, Evening, Radio Live", rows(first.get()));
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog trackMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = trackMenu.getListView().getAdapter();
        // The pause entry is found by its label rather than by its position, then clicked.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(host.app.getString(R.string.audio_context_menu_pause))) {
                shadowOf(trackMenu).clickOnItem(i);
            }
        }
        host.waitFor(() -> service.getState() == AudioService.State.Paused);
        assertEquals("Intro* Paused, Evening, Radio Live", rows(first.get()));

        // Stopping this screen and playing Audio589222's second row makes another list the playing
        // one.
        first.pause().stop();
        ActivityController<Audio589222> second = Robolectric.buildActivity(Audio589222.class).setup();
        RecyclerView other = second.get().findViewById(R.id.recycler);
        host.waitFor(() -> other.getChildCount() == 3);
        other.getChildAt(1).performClick();
        host.waitFor(() -> service.getState() == AudioService.State.Playing);
        second.pause().stop();
        first.restart().start().resume();
        host.settle();
        // The first screen keeps its current row bold but hides the state, since its list is no
        // longer the one playing.
        assertEquals("Intro*, Evening, Radio Live", rows(first.get()));
        // The Audio589211 manager sent none of the recorded broadcasts during the whole test.
        assertTrue(heard.isEmpty());
    }

    /** Shuffle changes only the play order; advance and previous follow shuffle and repeat; isSamePlaylist compares ids; indexOf finds an item, then a url. */
    @Test
    public void playOrderFollowsShuffleAndRepeat() {
        Playlist list = tracks("A/p", 20);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle reorders only the play order of the 20 tracks; getUriAt below still maps index i
        // to t plus i.
        list.shuffle();
        List<Integer> order = new ArrayList<>();
        // With repeat OFF, advance returns -1 after the last track of the play order, so the loop
        // ends after all 20.
        for (int i; (i = list.advance(Playlist.AdvanceReason.MANUAL)) != -1; ) {
            order.add(i);
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            sequence.add(i);
            assertEquals("t" + i, list.getUriAt(i));
        }
        assertEquals(20, order.size());
        assertEquals(new HashSet<>(sequence), new HashSet<>(order));
        // An unchanged order has a 1 in 20! chance under a uniform shuffle, so this is not
        // expected to fail by luck.
        assertNotEquals(sequence, order);
        // After advance returns -1, the current index stays on the last track played.
        assertEquals((int) order.get(19), list.currentIndex());
        list.previous();
        assertEquals((int) order.get(18), list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on COMPLETED, but a MANUAL advance still moves on.
        assertEquals((int) order.get(18), list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals((int) order.get(19), list.advance(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track of the order to the first, and previous wraps back
        // again.
        assertEquals((int) order.get(0), list.advance(Playlist.AdvanceReason.COMPLETED));
        list.previous();
        assertEquals((int) order.get(19), list.currentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrent(order.get(0));
        // With repeat OFF, previous at the first track of the order stays where it is.
        list.previous();
        assertEquals((int) order.get(0), list.currentIndex());

        // Only ids are compared, so a two-track list with the same id counts as the same playlist.
        assertTrue(list.isSamePlaylist(tracks("A/p", 2)));
        assertFalse(list.isSamePlaylist(tracks("B/p", 20)));
        // Same url as item 5 but another title, so indexOf by item misses while indexOf by url
        // finds index 5.
        AudioItem renamed = new AudioItem("t5", AudioItem.Source.ASSET, "Other", null, null, null, null);
        assertEquals(-1, list.indexOf(renamed));
        assertEquals(5, list.indexOf(renamed.url));
        assertEquals(5, list.indexOf(list.getItem(5)));
    }

    /**
     * Each track uses t plus its index as file, title and description, all of type asset.
     */
    private static Playlist tracks(String id, int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i;
            types[i] = "asset";
        }
        return new Playlist.Expander(id, null).addTracks(files, files, files, types).build();
    }

    /** The row titles, "*" on a bold title, then the play state when a row shows one. */
    private String rows(android.app.Activity screen) {
        // Settling first lets pending layout and playback updates reach the rows before they are
        // read.
        host.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            TextView state = list.getChildAt(i).findViewById(R.id.row_state);
            // Example: a bold Intro whose state view shows Paused gives Intro* Paused; a null
            // typeface counts as not bold.
            text.append(i > 0 ? ", " : "").append(title.getText()).append(title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "")
                    .append(state.getVisibility() == View.VISIBLE ? " " + state.getText() : "");
        }
        return text.toString();
    }
}
