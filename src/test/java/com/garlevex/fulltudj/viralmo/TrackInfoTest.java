package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The "track info" entry of the track context menu in both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits for the info dialog and returns its visible texts. Robolectric prepares a managed dialog
     * only when it creates it (Android prepares it on every show) and its removeDialog only forgets
     * the dialog, so the dialog is dismissed and removed after.
     */
    private String info(Activity screen) {
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(screen).getDialogById(3));
        String text = StartTest.texts(dialog.findViewById(R.id.scrollview));
        dialog.dismiss();
        screen.removeDialog(2);
        return text;
    }

    /** Chooses "track info" on the row and checks that the progress dialog shows. */
    private void trackInfo(Activity screen, int row) {
        host.choose(screen, row, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** A live stream shows its song and status lines; a failing server gives title and description, and is not asked again. */
    @Test
    public void streamShowsServerStatusAndFailedServerIsSkipped() throws Exception {
        host.serveData();
        Activity screen = host.open(Audio589211.class).get();
        trackInfo(screen, 2);
        assertEquals("[Radio Live\n\nBlue Sky, Live][Stream][Status: online\nListeners: 3 (7 unique)\nPeak listeners: 9\n"
                + "Max listeners: 50\nBitrate: 128 kbps][Description][A live stream.]", info(screen));
        byte[] page = host.pages.remove("/radio/7.html");
        trackInfo(screen, 2);
        assertEquals("[Radio Live][Description][A live stream.]", info(screen));
        host.pages.put("/radio/7.html", page);
        trackInfo(screen, 2);
        assertEquals("[Radio Live][Description][A live stream.]", info(screen));

        screen = host.open(Audio589222.class).get();
        trackInfo(screen, 2);
        assertEquals("[Mix Radio][Description][A playlist of remote tracks and a stream.]", info(screen));
        host.serve("/radio2/7.html", "text/html", "1,1,1,1,1,64,Late Song".getBytes("UTF-8"));
        trackInfo(screen, 2);
        assertEquals("[Mix Radio][Description][A playlist of remote tracks and a stream.]", info(screen));
    }

    /** The tags of asset and remote tracks fill the dialog, empty sections hidden; no tags still opens it. */
    @Test
    public void tagsOfAssetAndRemoteTracksFillTheDialog() throws Exception {
        host.serveData();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String evening = "http://localhost:8089/audio/evening.wav";
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        Activity screen = host.open(Audio589211.class).get();
        trackInfo(screen, 0);
        assertEquals("[Tag Title][Year][2001][Description][A short tone shipped with the app.]", info(screen));
        trackInfo(screen, 1);
        assertEquals("[Evening][Artist][Some Artist][Album][Some Album][Description][A remote file that can be downloaded.]", info(screen));

        screen = host.open(Audio589222.class).get();
        trackInfo(screen, 0);
        assertEquals("[Chime][Year][2001][Description][A short chime shipped with the app.]", info(screen));
        trackInfo(screen, 1);
        assertEquals("[Night Walk][Description][A playlist of remote tracks and a stream.]", info(screen));
    }

    /** Cancelling the progress cancels the loader; an unopenable asset gives title and description; no item only closes the progress. */
    @Test
    public void cancelAndFailurePaths() throws Exception {
        host.serveData();
        CountDownLatch slow = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        host.server.createContext("/radio/7.html", exchange -> {
            try {
                slow.await();
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("1,1,1,1,1,64,Late Song".getBytes("UTF-8"));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
            answered.set(true);
        });
        Audio589211 first = host.open(Audio589211.class).get();
        trackInfo(first, 2);
        TrackInfoTask task = first.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        slow.countDown();
        host.waitFor(answered::get);
        AndroidHost.sleep(200);
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(first).getDialogById(3));
        assertNull(shadowOf(first).getDialogById(2));

        for (Activity screen : new Activity[]{first, host.open(Audio589222.class).get()}) {
            Field playlist = screen.getClass().getDeclaredField("playlist");
            playlist.setAccessible(true);
            ((Playlist) playlist.get(screen)).folder = "missing";
            trackInfo(screen, 0);
            assertTrue(info(screen).matches("\\[(Intro|Chime)\\]\\[Description\\]\\[A short .*\\]"));

            ShadowToast.reset();
            screen.showDialog(3);
            host.settle();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen == first ? null : "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /** A rotation while an asset's info waits to load, with the playlist still loading, brings the info dialog back. */
    @Test
    public void rotationWhileThePlaylistLoadsShowsTheInfo() throws Exception {
        host.serveData();
        for (Class<? extends Activity> type : Arrays.asList(Audio589211.class, Audio589222.class)) {
            ActivityController<? extends Activity> screen = host.open(type);
            CountDownLatch busy = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            trackInfo(screen.get(), 0);
            screen.get().getSharedPreferences(AndroidHost.P + type.getSimpleName() + ".PlaylistManager", 0).edit()
                    .putString("STATUS", "LOADING").commit();
            screen.recreate();
            // Android restores the managed progress dialog of the new screen; Robolectric leaves it to the test.
            screen.get().showDialog(3);
            busy.countDown();
            assertTrue(info(screen.get()).matches("\\[(Intro|Chime)\\]\\[Description\\]\\[A short .*\\]"));
        }
    }
}
