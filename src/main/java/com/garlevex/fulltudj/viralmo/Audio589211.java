/*
 * Shows one screen's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while AudioCacheService handles downloads and SetRingtoneService assigns tracks as
 * system sounds. onStart binds the audio service and registers three local broadcast receivers,
 * and onStop undoes both. As a result, service state, playlist-manager results and ringtone
 * results reach the UI only while the screen is visible. The playlist is either built at once from
 * resource arrays or loaded and expanded in the background by Audio589211_PlaylistManager. Each
 * manager broadcast swaps the playlist field and pushes the new playlist to the service. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the local and the service
 * playlist, and track-info dialog state is kept in fields saved to the instance bundle.
 */
package com.garlevex.fulltudj.viralmo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio589211 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * Shared by every instance of this screen; only isParentReachable uses it.
     */
    static private ActivityHelper activityHelper = new ActivityHelper();
    static private boolean enabled = true;
    private int toolbarColor;
    /**
     * Last text passed to setTitle. It is saved and restored with the instance state, and it is
     * compared with the no_track string to decide whether a service title may overwrite it.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection reports a connection. Every cache action checks it and,
     * where it can, falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * True while track-info dialog 2 should be on screen. The dialog's button and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo fields hold the text of dialog 2. They are filled before showDialog(2), read
     * in onPrepareDialog and written to the bundle so a rotated screen shows the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured on save and reapplied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. Nulling it marks the
     * fetch as abandoned, and both loader callbacks check it before showing anything.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so that cancelling dialog 3 or destroying the screen can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch returned nothing, used to skip refetching
     * it. It is volatile so a write made on any thread is visible to the next read on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expansion by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * Refresh action item. It is non-null only when onCreateOptionsMenu kept it, so
     * needRefreshAction was true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can apply it later.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu. It is restored from the bundle so a
     * rotated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    private CacheBinding pendingCache;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by refreshList or onServiceConnected, whichever first has both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played as soon as playlist and service are both present. onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme color has not been read yet, so onCreate fetches it once.
     */
    int themeColor = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 when
     * none is waiting. It is kept in a field because the Settings screen and the permission dialog
     * report back only a request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode and cleared with it.
     */
    private int permissionTrackIndex = -1;

    @Override
    public void onTrackClick(final int trackIndex) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A single Toast is reused so that a quick series of mode changes replaces the message on
     * screen instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start equal and are replaced by applyThemeColors, which onCreate calls with -1
     * and onToolbarSwatchReady calls with the swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbind. serviceBinding is true from
     * bindService until onStop, so onStart does not issue a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Flags that gate both which context-menu entries appear and whether the chosen entry is acted
     * on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // Each entry's group id encodes the action and its item id carries the track index, and
        // onContextItemSelected decodes that pair. An invalid index or missing playlist adds no
        // entries and no header.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog. It is offered only when the item exists,
                // because the dialog needs the item's URL and title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // Playback and download entries, offered where onContextItemSelected can act.
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                    final CacheItem.State state = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.url).state : CacheItem.State.NONE;
                    if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isInCache(audioItem.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasPhone says can take calls;
            // notification and alarm sounds need no phone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager service is also treated as having a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Flipped on each blink tick; it holds the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused. startBlink runs on the Paused state,
     * and stopBlink runs on other states and forces the label back to visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the track index that onCreateTrackContextMenu stored, so -1 means the
        // item did not come from the track menu and goes to the superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info is fetched in onPrepareDialog(3): storing the item as pendingItem before
        // showDialog(3) is what tells that method which item to load.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need two grants in turn. canWriteSettings is checked first and
            // requestWriteSettingsPermission remembers code and track, then saveToStorage checks
            // storage access before setRingtone runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares plain text that describes the track. An empty text is replaced with the
            // "listening to" string filled with the app name, and nothing is sent when the item or
            // playlist is missing.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildTrackText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtil.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads and then plays. A PLAY intent for this track and playlist is
            // wrapped in a PendingIntent that the cache service receives with the download. Live
            // streams and items that are not cacheable are skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // load and play intents of different requests are not treated as the same
                        // PendingIntent.
                        final int requestId = IdGenerator.nextId();
                        final Playlist current = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.garlevex.fulltudj.viralmo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_MANAGER_PREFIX", Audio589211_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TITLE", title);
                        }
                        // Also attaches a PendingIntent that asks the playlist manager to load the
                        // saved playlist file, carried inside the PLAY intent.
                        final Intent loadIntent = Audio589211_PlaylistManager.createLoadIntent(this, "Audio589211_playlist.json");
                        playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Calls the bound cache service directly when it is connected.
                            // Otherwise it starts the service with a DOWNLOAD intent carrying the
                            // same URL and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay. The bound path calls downloadIfNeeded, and the
            // intent path sets AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(audioItem.url);
                        } else {
                            final Intent downloadIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download. It has no intent fallback, so it does nothing while the
            // cache service is unbound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // Pause
                // Pause, stop and rewind act on the player only when the service holds this same
                // playlist and the index is playable. startPosition and pending play are cleared
                // first so the service does not resume at an old position.
                if (audioService != null && playlist != null) {
                    final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null) {
                    final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:  // Rewind
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is playing, rewind seeks the player to 0 and resets the
                    // saved cache position. Otherwise only the track's saved position is reset, so
                    // its next play starts from the beginning.
                    if (same && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            refreshNeeded = true;
                        }
                    }
                    // Rows are redrawn after a rewind because they show each track's saved
                    // position state.
                    if (refreshNeeded) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes a download. It calls the bound cache service when it can and
            // otherwise sends a DELETE intent for the item's URL.
            case 19:  // Delete download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            final Intent deleteIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown group ids go to the superclass, which decides whether the selection was
            // handled.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. On return, a granted permission resumes the remembered action and a refusal
        // drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveToStorage(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the action and track before asking, since the answer arrives later through a dialog
     * callback or onActivityResult. Every path except the positive button clears both fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // change system settings. The result returns to onActivityResult
                                // with code 50.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garlevex.fulltudj.viralmo"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android M the permission is granted at install, so only M and later need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Second gate, for the WRITE_EXTERNAL_STORAGE runtime permission. The action code doubles as
     * the permission request code, so onRequestPermissionsResult can map the answer back to
     * ringtone, notification or alarm.
     */
    private void saveToStorage(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first. Its
            // positive button then asks using the stored permissionRequestCode, and any other
            // answer clears the pending action.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat.requestPermissions(
                                                Audio589211.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Without the permission nothing is set here; the action finishes in
            // onRequestPermissionsResult once the user answers.
            return;
        }
        // Permission already held: the code maps to a RingtoneManager type, codes other than 1 to
        // 3 do nothing, and the pending action is then cleared.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The result carries only the code, so the track index comes from permissionTrackIndex. An
        // empty grantResults array, which is returned when the request is interrupted, counts as a
        // denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReach(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the URL is non-null and differs from the last stream that gave no metadata. For
     * example, with lastBadHtml "s1", the URL "s1" returns false and the empty info is shown
     * without a fetch.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are dropped. Otherwise the one shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands the service this playlist and starts at the playlist's current index, or at 0
        // when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        // When the service is playing this playlist it moves to the previous track itself.
        // Otherwise only the local current index moves and the rows are redrawn to show the new
        // selection, without starting playback.
        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio589211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Same split as previous: the service advances when it owns this playlist, and otherwise
        // the local playlist advances with reason MANUAL.
        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio589211.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is treated as on,
        // so the next tap turns shuffle off.
        if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for each
        // new mode.
        if (viewId == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589211_activity_title);
        // Puts the music-control layout into the stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached, and each listener is set only if its view
        // exists in the inflated layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required; it is dereferenced without a null check here and in
        // several later methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtil.getThemeColor(this);
        }
        boolean restoreWasTrackInfo = false;
        // Restores the state written by onSaveInstanceState. A non-null pendingItem means an info
        // fetch was running when the screen was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreWasTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Starts a new load only when the playlist manager is not already loading; after a
        // rotation, the load in flight reports through PLAYLIST_LOADED instead.
        if (!Audio589211_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio589211_track_types, R.array.Audio589211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved playlist file with a maximum age of 86400000 ms (one day). It
                // passes 0 instead when track info is showing or was being fetched at restore.
                loadPlaylist(showingTrackInfo || restoreWasTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A track list that needs no expansion is built at once from the resource arrays,
                // with the stored shuffle and repeat modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio589211/playlist_1028323_845159_589211";
                expander = expander.withResources(this, R.array.Audio589211_track_files, R.array.Audio589211_track_titles, R.array.Audio589211_track_descriptions, R.array.Audio589211_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.owner = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, only the menu flags are set up on a first create; on
            // recreation they came from the bundle. A running expansion shows refresh progress at
            // once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio589211_track_types, R.array.Audio589211_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio589211_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track details. Its view is kept in trackInfoView because onPrepareDialog
        // fills it on each show, and both button and cancel clear showingTrackInfo so a recreated
        // screen does not reopen it.
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case 3:
                // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it
                // cancels the loader and clears the pending state, and removeDialog makes the next
                // showDialog(3) build a fresh dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    Audio589211.this.removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item always sits in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when needRefreshAction is set. If progress was requested
        // before the menu existed, it is applied now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels the loader and nulls pendingItem, so a callback that still arrives takes its
        // abandoned path and only removes the progress dialog.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list position and starts a new expansion from the resource arrays,
            // which also shows refresh progress.
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's current title, skipping the no_track placeholder,
            // followed by the current item's URL. Next comes the local current item via
            // buildTrackText, and last the app-name text.
            case R.id.share:
                Intent shareIntent = null;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtil.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Only unhandled items reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground, so
        // refreshList can scroll back.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each empty
        // field hides its heading, divider line and text so no empty section shows.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted to the scroll view rather than run now, so it
                        // happens after the current pass instead of before the new text is laid
                        // out.
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 chooses a loader by item kind. Live streams use TrackInfoLoader, bundled
            // assets use AssetTrackInfoLoader, and anything else uses RemoteTrackInfoLoader. The
            // running task is stored in pendingTask so it can be cancelled.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A stream that already returned no metadata, as recorded in lastBadHtml, is
                    // not fetched again; empty info is shown at once.
                    if (isNewBadHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        final TrackCallback callback = new TrackCallback(this, audioItem);
                        final TrackInfoLoader loader = new TrackInfoLoader(callback);
                        this.pendingTask = loader;
                        loader.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, Track.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        this.pendingTask = loader;
                        try {
                            String audioUrl = audioItem.url;
                            final String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URL "a.mp3" open "music/a.mp3", and an empty or null
                            // folder (no playlist yet, while it loads) leaves the URL as is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioUrl = audioFolder + "/" + audioUrl;
                            }
                            loader.execute(getAssets().openFd(audioUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(callback);
                        this.pendingTask = loader;
                        loader.execute(audioItem.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode: off for SEQUENTIAL, on
        // for anything else.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                // The repeat submenu defaults to off; only ONE_TRACK and ALL_TRACKS select another
                // entry.
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a stop, an expandable playlist is brought back in step with the manager. EXPANDED
        // status runs a new expansion, SAVED reloads the file with a one-day maximum age, and
        // other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio589211_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match the reads in onCreate, including the "LastBad7Html" spelling.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, since the preference can change while the screen is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and BIND_AUTO_CREATE, so the service is created if needed.
        // serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.garlevex.fulltudj.viralmo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field; this pairing stops double registration.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlevex.fulltudj.viralmo.broadcast.STATE_CHANGED");
            filter.addAction("com.garlevex.fulltudj.viralmo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlevex.fulltudj.viralmo.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlevex.fulltudj.viralmo.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlevex.fulltudj.viralmo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlevex.fulltudj.viralmo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Resets the controls to the idle state before the service connects; onServiceConnected
        // refreshes them again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is still loading or
        // expanding.
        if (playlistExpandable && !Audio589211_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a bind was made, connected or not. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped. progressRunnable then stops rescheduling
        // itself, and the next lookup finds the views again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int controlColor) {
        // -1 means the swatch has no background color, so only the control colors are applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year) url", dropping missing parts, and wraps it in the
     * listening_to string. For example, title "Song", artist "A", no album, year "1999", URL "u"
     * gives "Song (A, 1999) u". With no title, only the URL is used.
     */
    private String buildTrackText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    String embedded = "";
                    if (hasArtist) {
                        embedded += artist;
                        if (hasAlbum) {
                            embedded += ", " + album;
                        }
                        if (hasYear) {
                            embedded += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            embedded += album;
                            if (hasYear) {
                                embedded += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                embedded += year;
                            }
                        }
                    }
                    text += embedded + ")";
                }
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else {
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    void showTrackInfo(final AudioItem audioItem, final Track track) {
        // Pending state is cleared at once. Dialog changes are posted to the handler, so they run
        // on the main thread even when this is called from a loader callback.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio589211.this.removeDialog(3);
                    setTrackInfo(audioItem, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio589211.this.showDialog(2);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * A real stream Track (compared by reference against Track.empty()) adds the current song
     * under the title. It also builds status, listener, peak, max and bitrate lines. Artist, album
     * and year are blanked, so their sections stay hidden for streams.
     */
    private void setTrackInfo(final AudioItem audioItem, final Track track) {
        String shoutcastText;
        if (track != null && track != Track.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = track.getSong().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + track.getSong()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, track.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, track.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, track.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The shuffle button is tinted with the active color in SHUFFLE mode and the inactive color in
     * SEQUENTIAL; any other mode gets the plain icon and the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
        // reshuffled only when its order differs from the local one or there is no local playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
        // commit writes synchronously, so the value is on disk before this method returns.
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only button taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF is tinted inactive and the two repeating modes are
     * tinted with the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The mode is set on the service and the local playlist separately, shown on the indicator
        // and stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the stored preferences, not from either playlist.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void applyThemeColors(int controlColor) {
        // -1 asks for a color from the toolbar theme attribute. If the theme has none, the
        // previous activeColor stays.
        if (controlColor == -1) {
            final int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtil.getControlColor(ThemeUtil.getThemeColor(this, themeId));
                activeColor = controlColor;
            }
        } else {
            activeColor = controlColor;
        }
        // Inactive starts equal to active and is derived from the theme color when a theme exists.
        inactiveColor = activeColor;
        final int themeId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.getThemeColor(this, themeId), activeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here; updateModeIndicators later applies their
        // real modes.
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists and holds the same logical playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks that the cache service is bound, the name is non-empty and the file exists at the
     * cache path the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Before handing a new playlist to the service, carries over its current track. Callers have
     * already stored newPlaylist in the playlist field, so sameAs compares the service's playlist
     * with the new one.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // replacing anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item. Otherwise that item is found in the new playlist by item, then by URL;
                    // for example, a track at index 2 before expansion might be found at index 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrent(index);
                    }
                }
                // Copies the service's player state so rows can show playing or paused for the new
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs mounted external storage, a valid index and an item that is not a live stream. A
     * ringtone on a device without a phone is refused. Otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(final long maxAge) {
        // maxAge, in milliseconds, is passed as is to the manager together with the playlist file
        // name.
        final Intent loadIntent = new Intent("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.action.LOAD", null, this, Audio589211_PlaylistManager.class);
        loadIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589211_playlist.json");
        loadIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.action.SAVE", null, this, Audio589211_PlaylistManager.class);
        saveIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589211_playlist.json");
        // The playlist is handed over through the manager's static holder before the SAVE intent
        // starts, because the intent carries only the file name.
        Audio589211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It
            // also stores the current track and player state, in the activity-private preferences
            // that refreshList reads.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist with this screen's key and modes as the manager's working copy.
        // The manager then expands the resource arrays given by id and saves the result, and
        // refresh progress shows until PLAYLIST_EXPANDED or ERROR arrives.
        final Intent expandIntent = new Intent("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589211_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio589211/playlist_1028323_845159_589211";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        Audio589211_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589211_track_files);
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589211_track_titles);
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589211_track_descriptions);
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589211_track_types);
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589211_playlist.json");
        expandIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    private void showRefreshItem() {
        // When the refresh item exists it is updated at once and nothing stays pending. Otherwise
        // progressPending records the request so onCreateOptionsMenu repeats this call once the
        // item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressPending also stops a later menu creation from showing progress again.
        progressPending = false;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the same
        // adapter across playlist swaps.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589211)
            );
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both playlist and service; otherwise the flags wait for
        // onServiceConnected. The test reads as isStopped() || (isPaused() && !same), so a paused
        // service on this same playlist is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when playback was not started, so it never
                // plays twice.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garlevex.fulltudj.viralmo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any other type throws
     * IllegalArgumentException, but callers pass only the alarm, notification and ringtone types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * The time labels are looked up once and cached; a layout without them makes these setters do
     * nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Together with the seek bar reset, "0:00" marks that no track is in progress.
        setCurrentTime("0:00");
    }

    private void playTrack(int trackIndex) {
        // Marks the track as current before looking it up. The item comes from the adapter, so
        // nothing plays until refreshList has set one.
        if (playlist != null) {
            playlist.setCurrent(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // Hands the service this playlist from position 0 and sends a PLAY intent with the index.
        // titleView is nulled so the next setTitle looks the view up again.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPendingPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            // When the service is not bound yet, it is bound with the same PLAY intent, and the
            // controls update in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setTitle(String newTitle) {
        // statusText is recorded even when the view is missing, so it can be saved and restored.
        statusText = newTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * The preference defaults to SEQUENTIAL, so the fallbacks run only when preferences are
     * unavailable. valueOf throws IllegalArgumentException on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garlevex.fulltudj.viralmo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; otherwise
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateControls() {
        // The seek bar is looked up fresh each time, and without one nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Idle state: disabled seek bar, zero times, the no_track title, no blinking and rows
        // redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The duration is the seek bar maximum, so positions and seeks use the same unit
                // as getPosition. A value of -1 from the service shows as "0:00".
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitle(audioService.getTitle());
                }
                int progress = audioService.getPosition();
                String progressString;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    progressString = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    progressString = "0:00";
                }
                setCurrentTime(progressString);
                progress = audioService.getDuration();
                if (progress != -1) {
                    progressString = TimeFormatter.format(progress);
                } else {
                    progressString = "0:00";
                }
                setTotalTime(progressString);
                // Schedules the one-second progress ticker while playing; progressRunnable keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                            // Only user drags seek, and only while this playlist is playing, but
                            // the time label follows the drag either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    final String progressString = TimeFormatter.format(progress);
                                    setCurrentTime(progressString);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(final SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(final SeekBar seekBar) {
                        }
                    }
            );
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the time view as well, since the label is forced visible so it cannot
        // stay hidden after a blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancelled in onStop so a cache pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Marks the service as unbound.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Gets the service instance from the binder's reference field, then refreshes the
            // controls and starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no playlist gets this one. A service already on the same
                    // logical playlist keeps its own instance, which this screen and its adapter
                    // adopt so both share one current index and state.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setPendingPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A launch track or pending autoplay that refreshList could not handle without
                    // a service is played now.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIndicators();
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Tells the cache service which index and playlist cache files to use as soon as it
            // connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio589211_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio589211.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Drops any pending cache binding when the cache service goes away.
            pendingCache = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from the service are ignored unless it is playing this screen's playlist.
            if (!Audio589211.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garlevex.fulltudj.viralmo.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.STATE");
                intent.getIntExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws when it is missing or unknown.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress.
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getTitle();
                            Audio589211.this.setTitle(title);
                        }
                        Audio589211.this.updatePlayPauseButtons(true);
                        Audio589211.this.stopBlink();
                        if (Audio589211.this.seekBar != null) {
                            Audio589211.this.seekBar.setProgress(0);
                        }
                        Audio589211.this.setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        Audio589211.this.startBlink();
                        break;
                    case Playing:
                        Audio589211.this.updateControls();
                        Audio589211.this.updatePlayPauseButtons(true);
                        Audio589211.this.stopBlink();
                        break;
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        Audio589211.this.resetProgress();
                        updatePlayPauseButtons(false);
                        Audio589211.this.stopBlink();
                        if (Audio589211.this.statusText != null && !Audio589211.this.statusText.equals(getString(R.string.no_track))) {
                            Audio589211.this.setTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change because each row shows that track's play
                // state.
                final RecyclerView.Adapter adapter = Audio589211.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garlevex.fulltudj.viralmo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio589211.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.garlevex.fulltudj.viralmo.extra.SEEK_POSITION", 0);
                    Audio589211.this.seekBar.setProgress(position);
                    final String timeString = TimeFormatter.format(position);
                    Audio589211.this.setCurrentTime(timeString);
                }
            } else if ("com.garlevex.fulltudj.viralmo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While stopped, a title other than no_track is
                // blanked instead.
                String text = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio589211.this.audioService != null) {
                    final AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Stopped) {
                        if (Audio589211.this.statusText != null && !Audio589211.this.statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                Audio589211.this.setTitle(text);
            } else {
                if ("com.garlevex.fulltudj.viralmo.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A service error is shown in place of the track title.
                    if ("com.garlevex.fulltudj.viralmo.broadcast.ERROR".equals(action)) {
                        final String error = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.ERROR_MESSAGE");
                        if (error != null) {
                            Audio589211.this.setTitle(error);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // samePlaylist is worked out against the old playlist before it is replaced. It is
            // true when the service has no playlist or holds the same logical one, and only then
            // is the service switched to the new instance.
            if ("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio589211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override those in the loaded playlist, so the user's latest
                    // choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio589211.this.playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved back at once through savePlaylist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    Audio589211.this.updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED without the save, since expandPlaylist asks the
                // manager to save after expanding. Refresh progress is then hidden.
                boolean samePlaylist = false;
                if (audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio589211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Audio589211.this.playlist);
                    refreshList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio589211.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error ends refresh progress; load and save errors are
                    // ignored here. valueOf throws on an unknown status name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache index in line with files on disk and the player's state, marking tracks
     * downloaded, idle, stopped, playing, streaming or paused. The activity field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589211 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // Wi-Fi decides whether a cached file still counts as downloaded. The cellular
                // setting decides whether queued downloads resume.
                final boolean downloadAllowed = ConnectivityUtil.isWifiConnected();
                final boolean streamAllowed = ConnectivityUtil.isCellularAllowed();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item
                    // matches as current.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String downloadUrl = audioItem.url;
                            final boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(downloadUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
                                if (cacheItem.downloaded) {
                                    // A track flagged downloaded loses the flag when Wi-Fi is off
                                    // or its file is gone. A track in state DOWNLOADED without the
                                    // flag gains it when both hold, and otherwise returns to NONE.
                                    if (!(downloadAllowed && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (downloadAllowed && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.State state = cacheItem.state;
                                // Queued downloads of cacheable, non-live items are restarted when
                                // cellular is allowed. Tracks left PLAYING or STREAMING that are
                                // not the current one are set to STOPPED.
                                if (streamAllowed && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadIfNeeded(audioItem.url);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and state are reconciled;
                    // continue skips tracks that need no change, so changed stays false for them.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String downloadUrl = audioItem.url;
                            if (activity.audioCacheService.isDownloaded(downloadUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUrl);
                                if (cacheItem.downloaded) {
                                    if (!(downloadAllowed && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (downloadAllowed && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setDownloaded(downloadUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(downloadUrl, CacheItem.State.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Receives stream metadata for a live item.
    final class TrackCallback implements TrackCallbackHandler {
        Audio589211 activity;
        AudioItem audioItem;

        TrackCallback(final Audio589211 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * pendingTask is cleared first. A null pendingItem means the fetch was abandoned, so only
         * the progress dialog is removed.
         */
        @Override
        public void onTrackLoaded(final Track track) {
            activity.pendingTask = null;
            if (activity.pendingItem == null) {
                if (activity.handler != null) {
                    activity.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeDialog(3);
                                }
                            }
                    );
                }
                return;
            }
            // A non-empty track is shown in full. An empty result records the URL in lastBadHtml
            // so the next request for that stream skips the fetch, then shows the basic details.
            if (track != null && track != Track.empty()) {
                activity.showTrackInfo(audioItem, track);
            } else {
                activity.lastBadHtml = audioItem.url;
                activity.showTrackInfo(audioItem, Track.empty());
            }
        }
    }

    // Receives tag data read from a file or remote item.
    final class TrackInfoCallback implements TrackInfoCallbackHandler {
        Audio589211 activity;
        AudioItem audioItem;

        TrackInfoCallback(final Audio589211 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
            // Same abandoned check as TrackCallback. Otherwise the dialog fields are set on the
            // main thread through the handler.
            activity.pendingTask = null;
            if (activity.pendingItem == null) {
                if (activity.handler != null) {
                    activity.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeDialog(3);
                                }
                            }
                    );
                }
                return;
            }
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.removeDialog(3);
                                // An empty or null tag title falls back to the item's title, and
                                // the stream section is blanked so onPrepareDialog hides it.
                                activity.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                activity.trackInfoAlbum = album;
                                activity.trackInfoArtist = artist;
                                activity.trackInfoYear = year;
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = audioItem.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(2);
                            }
                        }
                );
            }
        }
    }

    // Shows the basic item details when no tag data could be read.
    final class TrackInfoRunnable implements Runnable {
        Audio589211 activity;
        AudioItem audioItem;

        TrackInfoRunnable(final Audio589211 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            // Replaces the progress dialog with the info dialog built from the item alone, with
            // artist, album and year hidden.
            activity.removeDialog(3);
            activity.setTrackInfo(audioItem, Track.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    final class TrackErrorRunnable implements Runnable {
        Audio589211 activity;

        TrackErrorRunnable(final Audio589211 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only closes the progress dialog; used when dialog 3 is prepared without a pending
            // item.
            activity.removeDialog(3);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs each second: it copies the service position to the seek bar and time label and
            // reschedules itself only while playing. A null seek bar, as after onStop, ends the
            // cycle.
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        final String progressString = TimeFormatter.format(progress);
                        setCurrentTime(progressString);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio589211.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
}
