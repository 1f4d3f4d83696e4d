/*
 * Uses both audio screens as a user would, through AndroidHost and a shared AudioService. It
 * covers the shuffle and repeat buttons, the options menu, the track context menu, the launch
 * extra and Up, rotation with a dialog open, and the contrast and shapes of the controls. setUp
 * calls serveData, gives every MediaPlayer data source a 65000 ms duration and fetches the
 * service, which tests query for play state and current track. Small helpers read texts, tints,
 * rows and context-menu group ids, and the click helper settles the host after each click. The
 * context-menu test writes a saved playlist file before opening either screen.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Both screens used as a new user would: list, music controls, options menu, track context menu, launch, rotation, looks. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Both screens under test; each loop runs the same checks on them in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio589211.class, Audio589222.class);
    private final AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
    /**
     * Set in setUp from host.service; tests use it to check playing, stopped, title and current
     * item.
     */
    private AudioService service;

    /** The first screen with a parent that is not reachable and one that is. */
    public static class ChildScreen extends Audio589211 {
        @Override
        public String[] getParentClassNamesArray() {
            // The first name matches no class in this code; the second is Audio589222. The launch
            // test expects Up to show and to finish this screen.
            return new String[] {"com.example.Missing", Audio589222.class.getName()};
        }
    }

    @Before
    public void setUp() throws Exception {
        host.serveData();
        // One media info for every source: 65000 ms long with no preparation delay, so any track
        // can be prepared without registering its url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Joins the dialog's title and description with '|', the same form in which row texts are
     * compared.
     */
    private static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.title_text) + "|" + text(dialog.getWindow().getDecorView(), R.id.description_text);
    }

    /**
     * Child index equals adapter position only while the list's first row is visible at the top.
     */
    private static View row(Activity screen, int row) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Reads the colour of the view's PorterDuffColorFilter; a control without that filter fails
     * here with a cast or null error.
     */
    private static int tint(Activity screen, int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    /**
     * Group ids in menu order, separated by spaces, e.g. "6 14 18 1 2 3 4"; trim drops the leading
     * space.
     */
    private static String groups(Menu menu) {
        String groups = "";
        for (int i = 0; i < menu.size(); i++) {
            groups += " " + menu.getItem(i).getGroupId();
        }
        return groups.trim();
    }

    private static String shared(Activity screen) {
        // Consumes the next started activity, so each share must be read exactly once and in
        // order.
        Intent share = shadowOf(screen).getNextStartedActivity();
        return share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The shuffle and repeat buttons toast each new mode and show it with their icon and tint. */
    @Test
    public void shuffleAndRepeatButtonsSwitchModes() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.open(type, new Intent()).get();
            assertEquals("No track", text(screen, R.id.track_title));
            // Each tap toasts the new mode and tints its button with the active colour while the mode is on.
            String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off"};
            // Taps 0-1 toggle shuffle and taps 2-4 step repeat through single, all and off. on[i]
            // says whether the button should then share the play button's tint, which serves as
            // the active colour.
            boolean[] on = {true, false, true, true, false};
            for (int i = 0; i < toasts.length; i++) {
                int button = i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat;
                click(screen, button);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(toasts[i], on[i], tint(screen, button) == tint(screen, R.id.play));
                // Expected icon per tap: shuffle for taps 0-1, repeat-one for tap 2, repeat for
                // taps 3 and 4, so repeat off keeps the plain repeat shape.
                assertEquals(i == 2 ? R.drawable.ic_repeat_one_black_24dp : i > 2 ? R.drawable.ic_repeat_black_24dp : R.drawable.ic_shuffle_black_24dp,
                        shadowOf(((ImageView) screen.findViewById(button)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    /** The options menu shares the screen's text, answers go-to-current-track, stops, refreshes and checks the chosen modes. */
    @Test
    public void optionsMenuSharesStopsRefreshesAndChecksModes() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.open(type, new Intent()).get();
            Menu menu = shadowOf(screen).getOptionsMenu();
            assertNotNull(menu.findItem(R.id.share).getIcon());
            // With nothing played yet, go-to-current-track only toasts and share uses the generic
            // text.
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals(Intent.ACTION_SEND + " Listening to Viralmo Audio", shared(screen));

            // Tapping row 0 and then next twice moves playback to a later track. The share text
            // must then name the service's current title and url.
            row(screen, 0).performClick();
            click(screen, R.id.next);
            click(screen, R.id.next);
            host.waitFor(service::isPlaying);
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals(Intent.ACTION_SEND + " Listening to " + service.getTitle() + " " + service.getCurrentItem().url, shared(screen));

            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            // Called by hand so the check marks reflect the modes just chosen before they are
            // read.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.settle();
            assertTrue(service.isStopped());
            // Only the screen whose list needs expansion offers refresh; it shows progress until the list is expanded again.
            assertEquals(type == Audio589222.class, menu.findItem(R.id.refresh) != null);
            if (menu.findItem(R.id.refresh) != null) {
                shadowOf(screen).clickMenuItem(R.id.refresh);
                // The refresh action view is expanded right after the click; the wait then lasts
                // until it collapses.
                assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
                host.waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
            }
        }
    }

    /** A long press on a row offers the entries for its track, and shares the track's text. */
    @Test
    public void trackContextMenuOffersItsEntriesAndShares() throws Exception {
        // A saved list with tags for the second screen, which loads its saved list first.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio589222_playlist.json", 0)) {
            // Written with single quotes and converted to JSON double quotes. Rows 0-2 are an
            // asset, a remote track tagged with title, artist and year, and a live stream.
            out.write(("{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio589222/playlist_1028323_845159_589222',"
                    + "'shuffleMode':'SEQUENTIAL','repeatMode':'OFF','tracks':[{'url':'chime.wav','source':'ASSET'},"
                    + "{'url':'http://localhost:8089/audio/night.wav','source':'REMOTE','title':'Song','artist':'A','year':'1999'},"
                    + "{'url':'http://localhost:8089/radio2','source':'LIVE'}]}").replace('\'', '"').getBytes("UTF-8"));
        }
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.open(type, new Intent()).get();
            // Row 1's url, read from the adapter, must end its share text.
            String url = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1).url;
            // Rows 0 and 2 offer the same groups; only row 1, the remote track, adds groups 11 and
            // 12.
            assertEquals("6 14 18 1 2 3 4", groups(host.menu(screen, 0)));
            assertEquals("6 14 18 1 2 3 4", groups(host.menu(screen, 2)));
            assertEquals("6 14 18 11 12 1 2 3 4", groups(host.menu(screen, 1)));
            // Group 4 shares. Audio589211's remote row shares only its title "Evening", while
            // Audio589222's saved tags add artist and year.
            host.choose(screen, 1, 4);
            assertEquals(Intent.ACTION_SEND + (type == Audio589211.class ? " Listening to Evening " : " Listening to Song (A, 1999) ") + url, shared(screen));
        }
    }

    /** The AutoPlayTrack extra plays its track; Up shows only where a parent in activity_000_classes is reachable. */
    @Test
    public void launchExtraPlaysItsTrackAndUpNeedsAReachableParent() {
        for (Class<? extends Activity> type : SCREENS) {
            // AutoPlayTrack 1 must start the track of row 1; the wait compares that row's title
            // with the service's title.
            AppCompatActivity screen = (AppCompatActivity) host.open(type, new Intent().putExtra("AutoPlayTrack", 1)).get();
            host.waitFor(() -> service.isPlaying() && text(row(screen, 1), R.id.row_title).equals(service.getTitle()));
            // Neither screen as launched shows Up, so masking DISPLAY_HOME_AS_UP must give 0.
            assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // Stops playback so the next screen's wait only passes once its own track plays.
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.settle();
        }
        AppCompatActivity child = (AppCompatActivity) host.open(ChildScreen.class, new Intent()).get();
        // ChildScreen's second parent is reachable, so Up must show and pressing home must finish
        // the screen.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(child).clickMenuItem(android.R.id.home);
        assertTrue(child.isFinishing());
    }

    /** Rotating with the track-info dialog open shows it again with the same text. */
    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsText() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = host.open(type, new Intent());
            // Group 6 is track info; the wait lasts until a dialog with a title view is shown.
            host.choose(controller.get(), 0, 6);
            host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            Dialog before = ShadowDialog.getLatestDialog();
            String shown = text(before);
            assertEquals(text(row(controller.get(), 0), R.id.row_title) + "|" + text(row(controller.get(), 0), R.id.row_description), shown);
            controller.recreate();
            // Android then recreates the shown managed dialog (onCreateDialog, onPrepareDialog, show) from the
            // saved state; Robolectric's showDialog keeps no managed dialogs to restore, so the test does that step.
            controller.get().showDialog(2);
            host.settle();
            // A different dialog object with the same text shows that the recreated screen built
            // the dialog afresh and refilled it.
            assertNotEquals(before, ShadowDialog.getLatestDialog());
            assertEquals(shown, text(ShadowDialog.getLatestDialog()));
        }
    }

    /** Each control has its own shape, and the controls' and toolbar's texts and active icons stand out from their background. */
    @Test
    public void controlArtIsDistinctAndTextIsReadable() throws Exception {
        // Contrast floors are 2 for the shuffle and repeat indicators and 4.5 for the other
        // controls and texts.
        int[] controls = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = host.open(type, new Intent()).get();
            int background = ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
            List<String> shapes = new ArrayList<>();
            for (int id : controls) {
                int res = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
                shapes.add(shape(screen, res));
                assertTrue(ColorUtils.calculateContrast(tint(screen, id), background) >= (id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? 2 : 4.5));
            }
            // Repeat-one is not shown at launch, so its shape is added by hand to be compared with
            // the six shown ones.
            shapes.add(shape(screen, R.drawable.ic_repeat_one_black_24dp));
            // Equal sizes mean no two alpha masks are the same.
            assertEquals(shapes.size(), new HashSet<>(shapes).size());
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
                assertTrue(ColorUtils.calculateContrast(((TextView) screen.findViewById(id)).getCurrentTextColor(), background) >= 4.5);
            }
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            // The title view is child 0, or child 1 when child 0 is not a TextView.
            View title = toolbar.getChildAt(0) instanceof TextView ? toolbar.getChildAt(0) : toolbar.getChildAt(1);
            assertEquals(screen.getTitle(), ((TextView) title).getText());
            assertTrue(ColorUtils.calculateContrast(((TextView) title).getCurrentTextColor(), ((ColorDrawable) toolbar.getBackground()).getColor()) >= 4.5);
        }
    }

    /** The alpha mask of a drawable's PNG (tints keep only the shape), as text. */
    private static String shape(Activity screen, int res) throws Exception {
        // Reads the drawable's raw PNG file, so any tint applied on screen plays no part.
        BufferedImage image = ImageIO.read(screen.getResources().openRawResource(res));
        StringBuilder mask = new StringBuilder();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The top 8 bits of getRGB are alpha; above 127 counts as '#', otherwise '.'. Rows
                // are joined without separators, so a 2x2 image opaque only at top-left gives
                // "#...".
                mask.append((image.getRGB(x, y) >>> 24) > 127 ? '#' : '.');
            }
        }
        return mask.toString();
    }
}

