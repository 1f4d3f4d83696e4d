/*
 * Checks that the track context menu of both audio screens can set a track as ringtone,
 * notification sound or alarm sound. setUp calls host.serveData, mounts external storage, grants
 * storage writes and registers a capture stream for each MediaStore audio row 1 to 20, so any
 * bytes the app copies into such a row land in `written`. Each test picks a menu group on a row,
 * then reads RingtoneManager's default for the matching type back. Depending on the test, it
 * compares the captured bytes with the asset or served page, or checks that no default or
 * SetRingtoneService start appeared. The permission test must feed dialogs and permission results
 * in the exact order the screen asks for them.
 */
package com.garlevex.fulltudj.viralmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Ringtone", "notification sound" and "alarm sound" from the track context menu of both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Indexed by menu group minus one: group 1 is ringtone, 2 notification, 3 alarm. This is how
     * each test maps a chosen group to the default it reads back.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(app);
    /** What the MediaStore rows received, by row uri. */
    private final Map<Uri, ByteArrayOutputStream> written = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host.serveData();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers ids 1 to 20 under the external audio uri. setsEachSoundFromBothScreens makes 2
        // screens x 2 rows x 3 groups = 12 choices, and its lookup written.get(defaultOf(t)) only
        // finds rows registered here.
        for (int id = 1; id <= 20; id++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Uri row = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
            written.put(row, out);
            // The shadow resolver hands out `out` when this uri is opened for writing, so the
            // copied file's bytes can be read from `written` afterwards.
            shadowOf(app.getContentResolver()).registerOutputStream(row, out);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns null while no default of that type is set, which refusedPermissionSetsNothing
     * asserts for all three types.
     */
    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then closes it; used to load an
     * asset's expected bytes.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    /** Each entry on an asset and a remote track of each screen makes the copied file that type's default. */
    @Test
    public void setsEachSoundFromBothScreens() throws Exception {
        // Audio589211 pairs its intro.wav asset with the /audio/evening.wav page, and Audio589222
        // pairs chime.wav with /audio/night.wav. Row 0 is checked against the asset and row 1
        // against the page.
        for (Class<? extends Activity> type : new Class[]{Audio589211.class, Audio589222.class}) {
            Activity screen = host.open(type).get();
            // The asset path uses the screen's simple class name as folder, e.g.
            // Audio589211/intro.wav.
            byte[] asset = bytes(app.getAssets().open(type.getSimpleName() + "/" + (type == Audio589211.class ? "intro.wav" : "chime.wav")));
            byte[][] sources = {asset, host.pages.get(type == Audio589211.class ? "/audio/evening.wav" : "/audio/night.wav")};
            for (int row = 0; row < 2; row++) {
                for (int group = 1; group <= 3; group++) {
                    // Kept because from the second pass on each type already has a default, so a
                    // plain non-null check would pass at once without the new choice having taken
                    // effect.
                    Uri before = defaultOf(TYPES[group - 1]);
                    host.choose(screen, row, group);
                    // Copied into an effectively final local so the lambda below can capture it.
                    int t = TYPES[group - 1];
                    host.waitFor(() -> defaultOf(t) != null && !defaultOf(t).equals(before));
                    // The new default must name one of the rows registered in setUp, and that
                    // row's stream must hold exactly the source bytes.
                    assertArrayEquals(type.getSimpleName() + " row " + row + " group " + group, sources[row], written.get(defaultOf(t)).toByteArray());
                }
            }
        }
    }

    /** Refusing write-settings or storage access (with or without its rationale) sets nothing; allowing both does. */
    @Test
    public void refusedPermissionSetsNothing() throws Exception {
        // Four choices in order: write-settings refused on the settings screen, storage denied
        // without rationale, storage refused at the rationale dialog, then rationale accepted and
        // storage granted. Only the last choice may set a default.
        Activity screen = host.open(Audio589222.class).get();
        ShadowActivity shadow = shadowOf(screen);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // An errored WRITE_SETTINGS op makes the ringtone choice show a dialog. Its positive
        // button must start the manage-write-settings screen, as asserted below.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.choose(screen, 0, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Coming back cancelled while the op is still errored is the refusal case.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);

        // Write-settings is allowed from here on, so the following cases test only the storage
        // permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.choose(screen, 1, 2);
        // With no rationale set yet, the request goes straight to Android, and answer delivers a
        // denial.
        answer(shadow, PackageManager.PERMISSION_DENIED);

        // With rationale on, the screen first shows an explanation dialog, and its negative button
        // is the refusal.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.choose(screen, 0, 3);
        button(DialogInterface.BUTTON_NEGATIVE);
        host.settle();
        // No SetRingtoneService start and all three defaults still null together show that none of
        // the three refusals set anything.
        assertFalse(ringtoneStarted());
        for (int type : TYPES) {
            assertNull(defaultOf(type));
        }

        // The same alarm choice again, now accepted at the rationale dialog and granted, so the
        // alarm default appears.
        host.choose(screen, 0, 3);
        button(DialogInterface.BUTTON_POSITIVE);
        // The shadow grant comes before the result so the permission state agrees with the GRANTED
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(shadow, PackageManager.PERMISSION_GRANTED);
        host.waitFor(() -> defaultOf(RingtoneManager.TYPE_ALARM) != null);
    }

    private boolean ringtoneStarted() {
        // Matches any started service whose class name ends with SetRingtoneService.
        return shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService"));
    }

    /** Android's answer to the permission request the screen made. */
    private static void answer(ShadowActivity shadow, int grant) {
        // Takes the permission request the screen started and returns it with the names and
        // results extras from which Activity builds its onRequestPermissionsResult call.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast fails. Settling after the click
     * lets the dialog's effect finish before the next step.
     */
    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    /** A live stream and unmounted storage are refused with their toasts; without a phone there is no ringtone entry. */
    @Test
    public void liveStreamNoStorageAndNoPhoneAreRefused() throws Exception {
        // Row 2 of Audio589211 is the live stream, and group 2 (notification) on it is refused
        // with a toast.
        Activity screen = host.open(Audio589211.class).get();
        host.choose(screen, 2, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm choice on the asset row is refused. Neither refusal may
        // start the ringtone service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.choose(screen, 0, 3);
        assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertFalse(ringtoneStarted());

        for (Class<? extends Activity> type : new Class[]{Audio589211.class, Audio589222.class}) {
            screen = host.open(type).get();
            // PHONE_TYPE_NONE on the screen's TelephonyManager must make row 0's menu drop group 1
            // (ringtone) while keeping groups 2 and 3.
            shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            ContextMenu menu = host.menu(screen, 0);
            List<Integer> groups = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            assertTrue(groups.contains(2) && groups.contains(3) && !groups.contains(1));
        }
    }
}
