/*
 * Tests playback through both screens' controls under Robolectric: row taps, play, pause, seek,
 * skip, repeat, shuffle, stop, broken sources and download-then-play. Every MediaPlayer data
 * source goes through a provider that records it in played and gives each track 3 s of audio and a
 * 0.1 s prepare unless media overrides it. A local broadcast receiver writes the service's
 * broadcasts into heard as short names, so tests can check their order. Time moves forward only
 * through tick, which runs the main looper clock and then lets the host deliver the started
 * services.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays tracks through both screens' own controls, with AndroidHost delivering the PLAY intents to
 * the one AudioService and Robolectric's MediaPlayer standing in for the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String EVENING = "http://localhost:8089/audio/evening.wav";
    private static final String NIGHT = "http://localhost:8089/audio/night.wav";
    /**
     * Every file-descriptor source shows up as this one, through the transform set in setUp, so
     * asset tracks can be compared.
     */
    private static final DataSource ASSET = DataSource.toDataSource("asset");
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    /**
     * Each test instance gets its own host and service, so played, heard and media also start
     * empty for every test.
     */
    private final AudioService service = host.service(AudioService.class);
    /** Every track handed to a MediaPlayer, and the local broadcasts of the service. */
    private final List<DataSource> played = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Per-source overrides of the 3000 ms / 100 ms default media, such as one that fails partway
     * through.
     */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host.serveData();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every track lasts 3 s and prepares in 0.1 s; assets (file descriptors) show as "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(3000, 100));
        });
        // Setting a data source with this URL throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/radio2"), new IOException("404"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // Keeps the action after P and the 10 characters of "broadcast.", plus ":" and any
                // STATE extra, so P + "broadcast.STATE_CHANGED" with state Preparing is heard as
                // "STATE_CHANGED:Preparing".
                heard.add(intent.getAction().substring(P.length() + 10) + (state != null ? ":" + state : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A fresh service is stopped; a row tap plays an asset with its broadcasts, notification and times; pause blinks, play resumes, seek, skip, live, stop. */
    @Test
    public void firstScreenPlaysFromRowTapsAndControls() {
        assertTrue(service.isStopped());
        // A service that has played nothing reports -1 for both position and duration.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        Activity screen = host.open(Audio589211.class).get();
        tap(screen, 0);
        assertEquals("Intro", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED"), heard);
        // After the 100 ms prepare, 1150 ms leaves about 1050 ms played, which shows as 0:01 next
        // to a 0:03 total.
        tick(1150);
        assertEquals("STATE_CHANGED:Playing", heard.get(3));
        assertEquals(ASSET, last());
        assertEquals("Intro", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        click(screen, R.id.pause);
        int paused = service.getPosition();
        // Pausing also takes the service out of the foreground.
        assertTrue(service.isPaused() && shows(screen, R.id.play) && shadowOf(service).isForegroundStopped());
        Set<Boolean> blinks = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            tick(500);
            blinks.add(shows(screen, R.id.time_current));
        }
        // Over three 500 ms ticks the current time is seen both shown and hidden, which is how the
        // blink is checked.
        assertEquals(2, blinks.size());
        int tracks = played.size();
        click(screen, R.id.play);
        assertTrue(service.isPlaying() && shows(screen, R.id.time_current) && !shadowOf(service).isForegroundStopped());
        // Resuming sets no new data source, since played does not grow, and goes on from the
        // paused position or later.
        assertTrue(service.getPosition() >= paused && played.size() == tracks);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to seek to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals("POSITION_CHANGED", heard.get(heard.size() - 1));
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.next);
        // 150 ms is just past the 100 ms prepare, enough for the next track to start.
        tick(150);
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals(DataSource.toDataSource(EVENING), last());
        click(screen, R.id.prev);
        tick(150);
        assertEquals("Intro", text(screen, R.id.track_title));
        tap(screen, 2);
        tick(150);
        assertEquals("Radio Live", text(screen, R.id.track_title));
        assertTrue(service.isPlaying() && service.isStreaming());
        // The live entry has no duration (-1), shown as 0:00.
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(screen, R.id.time_total));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        // Stopping clears the shown title.
        assertEquals("", text(screen, R.id.track_title));
    }

    /** The second screen's play button starts the first track, pause and play resume, seek and skip; a refresh keeps the service on the expanded list; its notification opens the screen, also after a restart loads the saved list. */
    @Test
    public void secondScreenPlaysFromItsButtonsAndKeepsItsExpandedList() {
        ActivityController<? extends Activity> controller = host.open(Audio589222.class);
        Activity screen = controller.get();
        click(screen, R.id.play);
        tick(1150);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(ASSET, last());
        click(screen, R.id.pause);
        tick(1000);
        int paused = service.getPosition();
        assertTrue(service.isPaused() && shows(screen, R.id.play));
        click(screen, R.id.play);
        // The pause came after about 1050 ms of play, so the paused position is over 1000.
        assertTrue(service.isPlaying() && shows(screen, R.id.pause) && service.getPosition() >= paused && paused > 1000);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, service.getPosition());

        click(screen, R.id.next);
        tick(150);
        assertEquals("Night Walk", text(screen, R.id.track_title));
        assertEquals(DataSource.toDataSource(NIGHT), last());
        assertEquals(Audio589222.class.getName(), notificationOpens());
        Playlist before = service.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A refresh replaces the service's playlist object; the check is that the new one has the
        // same id, is expanded to three tracks and keeps the current index 1.
        until(() -> service.getPlaylist() != before);
        assertEquals(before.id, service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        click(screen, R.id.prev);
        tick(150);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertTrue(service.isPlaying());

        controller.pause().stop().destroy();
        // A new instance of the screen, opened after the first was destroyed, still plays row 1
        // and its notification opens the same screen.
        Activity again = host.open(Audio589222.class).get();
        tap(again, 1);
        tick(150);
        assertEquals("Night Walk", text(again, R.id.track_title));
        assertEquals(Audio589222.class.getName(), notificationOpens());
    }

    /** When a track ends, repeat one plays it again, repeat all wraps, repeat off stops, and shuffle's order picks the next. */
    @Test
    public void repeatAndShuffleDecideWhatFollowsAnEndedTrack() throws Exception {
        Activity screen = host.open(Audio589211.class).get();
        tap(screen, 1);
        tick(150);
        click(screen, R.id.indicator_repeat);
        // With repeat one, the 3000 ms track ends and starts over, so the only sources played are
        // EVENING twice.
        tick(3000);
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(Arrays.asList(DataSource.toDataSource(EVENING), DataSource.toDataSource(EVENING)), played);
        // The second press turns on repeat all: from Evening the next track is Radio Live, then
        // playback wraps to Intro.
        click(screen, R.id.indicator_repeat);
        tick(3100);
        assertEquals("Radio Live", text(screen, R.id.track_title));
        tick(3100);
        assertEquals("Intro", text(screen, R.id.track_title));
        // The third press turns repeat off, so the last row plays to its end and the service
        // stops.
        click(screen, R.id.indicator_repeat);
        tap(screen, 2);
        tick(3200);
        assertTrue(service.isStopped());

        click(screen, R.id.indicator_shuffle);
        // Reads the playlist's private shuffle order by reflection to learn which index should
        // come next.
        Field field = Playlist.class.getDeclaredField("order");
        field.setAccessible(true);
        int[] order = (int[]) field.get(service.getPlaylist());
        tap(screen, order[0]);
        tick(150);
        click(screen, R.id.next);
        tick(150);
        assertEquals(order[1], service.getPlaylist().currentIndex());
        tick(3100);
        assertEquals(order[2], service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
    }

    /** A data source that fails, at once or while playing, stops the service and shows its ERROR_MESSAGE as the title. */
    @Test
    public void brokenEntriesShowTheErrorAsTitle() {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_unable_to_play);
        Activity second = host.open(Audio589222.class).get();
        tap(second, 2);
        tick(150);
        assertEquals(error, text(second, R.id.track_title));
        assertTrue(service.isStopped() && shows(second, R.id.play) && heard.contains("ERROR"));

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 100);
        // This Evening track fails 500 ms in, so it still shows its title at 300 ms and the error
        // title after 800 ms.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media.put(DataSource.toDataSource(EVENING), failing);
        Activity first = host.open(Audio589211.class).get();
        tap(first, 1);
        tick(300);
        assertEquals("Evening", text(first, R.id.track_title));
        tick(500);
        assertEquals(error, text(first, R.id.track_title));
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
    }

    /** Download then play reaches a service holding another playlist: it loads the screen's playlist (expanding it if never saved) and plays the downloaded copy. */
    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheCachedCopy() {
        ActivityController<? extends Activity> first = host.open(Audio589211.class);
        tap(first.get(), 0);
        tick(150);
        first.pause().stop();
        ActivityController<? extends Activity> second = host.open(Audio589222.class);
        // The service still holds the first screen's playlist when Download and play (group 11) is
        // chosen on the second screen.
        host.choose(second.get(), 1, 11);
        until(() -> service.isPlaying() && "Night Walk".equals(text(second.get(), R.id.track_title)));
        // The data source is the cached file path, not the track URL.
        assertEquals(DataSource.toDataSource(AudioCacheService.getCache("audio_cache.dat").getPath(NIGHT)), last());
        assertEquals(1, service.getPlaylist().currentIndex());

        second.pause().stop();
        Activity again = host.open(Audio589211.class).get();
        host.choose(again, 1, 11);
        until(() -> service.isPlaying() && "Evening".equals(text(again, R.id.track_title)));
        assertEquals(DataSource.toDataSource(AudioCacheService.getCache("audio_cache.dat").getPath(EVENING)), last());
        // The first screen's playlist comes back with three entries.
        assertEquals(3, service.getPlaylist().size());
    }

    /** Runs the clock (and so the players) on while the host delivers the started services. */
    private void tick(long millis) {
        // Moves the main looper's clock forward, which also moves the fake players along, before
        // the host handles what that started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void until(BooleanSupplier condition) {
        // Each check first advances the clock by 10 ms, so playback goes on while the host waits
        // for the condition.
        host.waitFor(() -> {
            tick(10);
            return condition.getAsBoolean();
        });
    }

    /**
     * The row must be laid out for findViewHolderForAdapterPosition to find its holder.
     */
    private void tap(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The screen that the foreground notification's content intent opens. */
    private String notificationOpens() {
        // Reads the foreground notification's content PendingIntent back into the Intent it wraps,
        // then takes the component class of that intent.
        return shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private DataSource last() {
        // The source most recently handed to a MediaPlayer; it throws if nothing has played yet.
        return played.get(played.size() - 1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
