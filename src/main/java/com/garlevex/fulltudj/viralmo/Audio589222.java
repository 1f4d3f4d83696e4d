/*
 * Shows one fixed audio playlist in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls that drive a bound AudioService. It also binds AudioCacheService so
 * tracks can be downloaded, cancelled, deleted or rewound, and a background sync task keeps the
 * cache entries matched to the files on disk and to the player state. The playlist is built
 * straight from resource arrays, or is loaded, expanded and saved through
 * Audio589222_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. Both services are bound and the three receivers registered in onStart, and all of
 * them are released in onStop. Context-menu entries set a track as ringtone, notification or alarm
 * sound after a write-settings and storage-permission round trip, or fetch track info into a
 * dialog.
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

public class Audio589222 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
  /**
   * Shared by every instance of this activity; its only use here is isParentReachable, which asks
   * it about the "material" target.
   */
  private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
  private static boolean defaultEnabled = true;
  /**
   * The activity's copy of the playlist. It can be replaced by the service's own instance on
   * connect, or by a loaded or expanded playlist from PlaylistManagerReceiver, so other code must
   * not keep an older reference.
   */
  private Playlist playlist;
  /**
   * The last text given to setTrackTitle, kept even when no title view exists. It is saved and
   * restored with the instance state and compared against the no_track string to decide whether a
   * real title is showing.
   */
  private String statusText;
  private CacheBinding cacheBinding;
  /**
   * Set when the cache service connects and cleared on disconnect.
   */
  private boolean cacheBound;
  /**
   * Set true when a non-configuration instance is retained and reset to false in onPause.
   */
  private boolean retainingInstance;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while the track-info dialog (id 2) is open. It is saved across recreation and, when set,
   * makes onCreate load the cached playlist with a max age of zero.
   */
  boolean showingTrackInfo;
  private AudioService audioService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
   * needs expansion.
   */
  private boolean needRefreshAction;
  /**
   * A new task is created on each cache-service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh progress that came before the options menu existed;
   * onCreateOptionsMenu replays it once the refresh item is found.
   */
  private boolean progressWhenReady;
  /**
   * True when the playlist comes from Audio589222_PlaylistManager instead of being built inline.
   * It gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Compared with a live item's URL in differsFromLastHtml; when they are equal, track info is
   * shown empty without starting a loader. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The item whose info is being fetched. It is set before dialog 3 is shown, and onPrepareDialog
   * reads it to choose a loader.
   */
  AudioItem pendingItem;
  /**
   * The running info loader. It is cancelled by the progress dialog's cancel handler and in
   * onDestroy, and cleared in showTrackInfo.
   */
  TrackInfoTask pendingTask;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog. It is saved while the dialog shows and re-applied after
   * the description is filled in.
   */
  int trackInfoScrollY;
  /**
   * -1 means not yet resolved; onCreate fills it from the app theme.
   */
  int accentColor = -1;
  /**
   * -1 means no pending request. Otherwise it holds 1, 2 or 3 (ringtone, notification, alarm),
   * which is also used as the permission request code, across the dialogs and the settings-screen
   * round trip.
   */
  private int pendingRequestCode = -1;
  /**
   * Track position paired with pendingRequestCode; both are reset to -1 together once the request
   * ends.
   */
  private int pendingTrackIndex = -1;
  /**
   * Cleared in onCreate and whenever an auto-play is carried out; when set, track 0 is played once
   * the service and playlist are both ready.
   */
  private boolean autoPlayPending;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily and reused by showToast.
   */
  private Toast toast = null;
  /**
   * Tint for active controls. This ARGB literal is used only until applyThemeColors replaces it.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for inactive shuffle and repeat icons; applyThemeColors derives it from primaryColor.
   */
  private int secondaryColor = 0xdfffffff;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is issued, so onStart and playTrackAt do not bind a second time before
   * the connection arrives. onStop unbinds when either flag is set.
   */
  private boolean bindRequested = false;
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  private TextView titleView;
  /**
   * Blink phase: the next blinker tick shows the time label when true and hides it when false.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created with the no-argument constructor on the thread that builds the activity, so posted
   * runnables run on that thread's looper, which for an activity is the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int rotation = -1;
  private int toolbarColor;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
   * once, either on service connect or in refreshPlaylistView.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. On connect it reconciles the service's playlist with this one,
   * carries out any pending auto-play and redraws the controls.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder wraps the service in a reference whose get() may yield null; later code guards
      // audioService against null.
      Audio589222.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
      Audio589222.this.serviceBound = true;
      Audio589222.this.refreshPlayerControls();
      // Resumes the paused-state blink when the service is paused on this playlist.
      if (Audio589222.this.audioService != null && Audio589222.this.isPlayingThisPlaylist() && Audio589222.this.audioService.getState() == AudioService.State.Paused) {
        if (Audio589222.this.blinker != null) {
          Audio589222.this.blinker.start();
        }
      }
      if (!(Audio589222.this.playlist == null || Audio589222.this.audioService == null)) {
        Playlist servicePlaylist = Audio589222.this.audioService.getPlaylist();
        // An empty service is handed this playlist. When the service already holds the same
        // playlist, the activity adopts the service's instance so that its current index and
        // player state are shared with the player.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          Audio589222.this.audioService.setPlaylist(Audio589222.this.playlist);
          Audio589222.this.audioService.startPosition = 0;
          Audio589222.this.audioService.setPendingPlay(false);
        } else if (Audio589222.this.playlist.isSamePlaylist(servicePlaylist)) {
          Audio589222.this.playlist = servicePlaylist;
          Audio589222.this.audioService.startPosition = 0;
          Audio589222.this.audioService.setPendingPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) Audio589222.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track from the intent wins over the generic pending auto-play, and each flag
        // is cleared once it has been used.
        if (Audio589222.this.autoPlayTrack >= 0) {
          Audio589222.this.playTrackAt(Audio589222.this.autoPlayTrack);
          Audio589222.this.autoPlayTrack = -1;
          Audio589222.this.autoPlayPending = false;
        } else if (Audio589222.this.autoPlayPending) {
          Audio589222.this.playTrackAt(0);
          Audio589222.this.autoPlayPending = false;
        }
      }
      // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
      // preferences first.
      Audio589222.this.updateShuffleIcon(Audio589222.this.getShuffleMode());
      Audio589222.this.updateRepeatIcon(Audio589222.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Audio589222.this.serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. Each connection selects the cache file and starts a fresh
   * CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio589222.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      Audio589222.this.cacheBound = true;
      // "audio_cache.dat" is selected before "Audio589222_cache.dat" goes to mergeAndDelete, and
      // the sync task starts only after both calls have returned.
      Audio589222.this.audioCacheService.switchCurrentFile("audio_cache.dat");
      Audio589222.this.audioCacheService.mergeAndDelete("Audio589222_cache.dat");
      Audio589222.this.cacheSyncTask = new CacheSyncTask();
      // The task's activity field must be set before execute, because doInBackground dereferences
      // it at once.
      Audio589222.this.cacheSyncTask.activity = Audio589222.this;
      Audio589222.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio589222.this.cacheBound = false;
      Audio589222.this.cacheBinding = null;
    }
  };
  /**
   * Each tick flips the current-time label between visible and invisible, which gives the
   * blink while paused.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (Audio589222.this.currentTimeView != null) {
        if (Audio589222.this.blinkVisible) {
          Audio589222.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio589222.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio589222.this.blinkVisible = !Audio589222.this.blinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar and time label from the service. It reposts itself every 1000 ms only
   * while the service is playing, so it stops on its own after a pause or stop and
   * refreshPlayerControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio589222.this.audioService != null && Audio589222.this.seekBar != null) {
        int currentPosition = Audio589222.this.audioService.getPosition();
        // A position of -1 means the service has none, so the label is reset to 0:00 instead of
        // being formatted.
        if (currentPosition != -1) {
          Audio589222.this.seekBar.setProgress(currentPosition);
          Audio589222.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
        } else {
          Audio589222.this.seekBar.setProgress(currentPosition);
          Audio589222.this.setCurrentTimeText("0:00");
        }
        if (Audio589222.this.audioService.isPlaying()) {
          Audio589222.this.seekBar.postDelayed(Audio589222.this.progressUpdater, 1000L);
        }
      }
    }
  };

  @Override
  public final void onTrackClick(int actualPosition) {
    if (actualPosition >= 0) {
      playTrackAt(actualPosition);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Playback and download entries, offered where onContextItemSelected can act.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause and stop appear only for the track the service holds as current, in this same
        // playlist.
        if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (this.audioService != null) {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Cache entries are offered only for cacheable, non-live tracks. QUEUED or DOWNLOADING
        // shows cancel, an item already in the cache shows delete, and anything else shows
        // download and download-and-play.
        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
          // Without a bound cache service the state counts as NONE, so the two download entries
          // are offered.
          CacheItem.State state = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.url).state : CacheItem.State.NONE;
          if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          } else if (this.audioCacheService != null && this.audioCacheService.isInCache(audioItem.url)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
          } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasPhoneService; notification and alarm entries need only
      // their flags.
      if (this.showRingtoneMenu && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationMenu) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmMenu) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareMenu) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Always yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text: the title, then a parenthesised comma-separated album, artist and year
   * for whichever are present, then the URL. For example, title "Song", album "A", no artist, year
   * "1999" and URL "u" give "Song (A, 1999) u", which is then formatted into listening_to.
   */
  private String describeTrack(AudioItem audioItem) {
    String trackDescription = "";
    if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
      trackDescription = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear) {
        trackDescription = trackDescription + " (";
        if (hasAlbum) {
          trackDescription = trackDescription + album;
          if (hasArtist) {
            trackDescription = trackDescription + ", " + artist;
          }
          if (hasYear) {
            trackDescription = trackDescription + ", " + year;
          }
        } else if (hasArtist) {
          trackDescription = trackDescription + artist;
          if (hasYear) {
            trackDescription = trackDescription + ", " + year;
          }
        } else if (hasYear) {
          trackDescription = trackDescription + year;
        }
        trackDescription = trackDescription + ")";
      }
      if (audioItem.hasUrl()) {
        if (trackDescription.length() > 0) {
          trackDescription = trackDescription + " ";
        }
        trackDescription = trackDescription + audioItem.url;
      }
    } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
      trackDescription = audioItem.url;
    }
    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * A null source counts as not differing.
   */
  private boolean differsFromLastHtml(String sourceText) {
    return sourceText != null && !sourceText.equals(this.lastBadHtml);
  }

  /**
   * Checks the file on disk at the path the cache service reports, so entries whose file was
   * removed are detected. It returns false when no service is bound or the name is empty.
   */
  private boolean isCachedFilePresent(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Returns true when the TelephonyManager is unavailable or reports any phone type other than
   * PHONE_TYPE_NONE, so only a device that reports no phone is treated as lacking one.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Cases 1 to 3 first need WRITE_SETTINGS; when it is missing, the request is parked and the
      // system settings screen is offered instead.
      case 1:
        if (this.showRingtoneMenu) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2:
        if (this.showNotificationMenu) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3:
        if (this.showAlarmMenu) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      case 4:
        if (this.showShareMenu) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
              String description = describeTrack(audioItem);
              if (description.length() == 0) {
                // Falls back to the app name when the description comes out empty.
                description = getString(R.string.listening_to, AppUtil.getAppName(this, this.accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
        return true;
      case 6:
        // Shows progress dialog 3; its onPrepareDialog reads pendingItem and starts the matching
        // info loader.
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(position);
          if (track != null) {
            track.source.isLive();
            this.pendingItem = track;
            showDialog(3);
          }
        }
        return true;
      case 11:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            // Each PendingIntent gets a fresh IdGenerator id as its request code. PendingIntents
            // that differ only in extras would otherwise match one another and share extras.
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.garlevex.fulltudj.viralmo.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_MANAGER_PREFIX", Audio589222_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.TITLE", title);
            }
            Intent loadIntent = Audio589222_PlaylistManager.loadIntent(this, "Audio589222_playlist.json");
            // A nested PendingIntent that reloads this playlist file is packed into the play
            // intent, along with the manager prefix and playlist id.
            playIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With a bound cache service the download is queued directly; otherwise a DOWNLOAD
            // intent carries the URL, the autoplay flag and the play PendingIntent to the service.
            if (this.audioCacheService != null) {
              this.audioCacheService.download(audioItem.url, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            // The break leaves the switch, so the analytics calls after it run; a track that
            // cannot be downloaded returns true without reaching them.
            break;
          }
        }
        return true;
      case 12:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
            String url = audioItem.url;
            if (this.audioCacheService != null) {
              // With the service bound it calls downloadIfNeeded; otherwise it sends a DOWNLOAD
              // intent with AUTOPLAY false.
              this.audioCacheService.downloadIfNeeded(url);
            } else {
              Intent downloadIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", url);
              downloadIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return true;
      case 13:
        // Cancelling needs a bound cache service; without one the selection is ignored.
        if (this.playlist != null && this.audioCacheService != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            String url = audioItem.url;
            this.audioCacheService.cancelDownload(url);
          }
        }
        return true;
      case 14:
      case 15:
        playTrackAt(position);
        break;
      case 16:
        // Same guard as the menu: only the service's current track in this playlist can be paused
        // or stopped.
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.startPosition = 0;
          this.audioService.setPendingPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 17:
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
          this.audioService.startPosition = 0;
          this.audioService.setPendingPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 18:
        // Rewind resets the stored progress for the track to 0. When it is the track now playing,
        // the player also seeks to 0; otherwise only the cache is updated, and that needs a bound
        // cache service.
        if (this.audioService != null && this.playlist != null) {
          boolean handled = false;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
            this.audioService.startPosition = 0;
            this.audioService.setPendingPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUriAt(position), 0);
            }
            handled = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUriAt(position), 0);
            handled = true;
          }
          if (handled) {
            // The list is redrawn so the row's progress shows the reset.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            String url = audioItem.url;
            // With the service bound it calls deleteCached; otherwise a DELETE intent with the URL
            // is sent to the cache service.
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCached(url);
            } else {
              Intent deleteIntent = new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.garlevex.fulltudj.viralmo.extra.FROM_URI", url);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    // Reached only through the break in cases 14 and 15 and in a successful case 11; every other
    // case returns earlier.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Second step of setting a sound: it checks the storage permission. It parks the sound type and
   * track so onRequestPermissionsResult can finish later. When the permission is already held,
   * setAsSound runs at once and the pending pair is cleared.
   */
  private void setAsSoundWithPermission(int requestCode, int actualPosition) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = actualPosition;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When a rationale should be shown, the user confirms first. Negative, cancel or any other
        // button clears the pending pair; positive asks for the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio589222.this.pendingRequestCode = -1;
                Audio589222.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode still equals requestCode here, so the result comes back under
                // 1, 2 or 3.
                ActivityCompat.requestPermissions(Audio589222.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio589222.this.pendingRequestCode);
                return;
              default:
                Audio589222.this.pendingRequestCode = -1;
                Audio589222.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio589222.this.pendingRequestCode = -1;
            Audio589222.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setAsSound(actualPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(actualPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(actualPosition, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Before Android M the WRITE_SETTINGS check is skipped and always passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * The same listener handles both buttons and tells them apart by the which argument; back or
   * outside taps go to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Parks the request, then offers the system write-settings screen for this package under request
   * code 50; onActivityResult picks the flow up again.
   */
  private void requestWriteSettingsPermission(int requestCode, int actualPosition) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = actualPosition;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio589222.this.pendingRequestCode = -1;
            Audio589222.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garlevex.fulltudj.viralmo"));
            Audio589222.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio589222.this.pendingRequestCode = -1;
            Audio589222.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio589222.this.pendingRequestCode = -1;
        Audio589222.this.pendingTrackIndex = -1;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Checks, in this order: external storage mounted, playlist present, index valid, track not
   * live, and a phone present when a ringtone is requested. The work is then passed to
   * SetRingtoneService with the item, playlist folder and type.
   */
  private void setAsSound(int actualPosition, int ringtoneType) {
    AudioItem audioItem;
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(actualPosition)) {
          audioItem = this.playlist.getItem(actualPosition);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          } else {
            Intent startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.AUDIO_ITEM", audioItem);
            startIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            startIntent.putExtra("com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(startIntent);
            return;
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    // Reached only when external storage is not mounted; each other path returns earlier.
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its display string and throws for any other type.
   */
  private String getSoundTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringId);
  }

  /**
   * Marks the track current in the playlist, then asks the service to play it. When the adapter
   * has no item at that position or no service is bound, nothing beyond setCurrent happens.
   */
  private void playTrackAt(int actualPosition) {
    AudioItem audioItem = null;
    if (this.playlist != null) {
      this.playlist.setCurrent(actualPosition);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(actualPosition);
    }
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setPendingPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", actualPosition);
      startService(intent);
      // Clearing the cached title view makes refreshPlayerControls see a null view and copy the
      // service's title into the label.
      this.titleView = null;
      if (!this.serviceBound) {
        this.bindRequested = true;
        // The play intent doubles as the bind intent; onServiceConnected then runs
        // refreshPlayerControls, so the refresh below is skipped.
        bindService(intent, this.playlistConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerControls();
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text survives for saving and
   * later comparisons.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.titleView == null) {
      this.titleView = findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(title);
    }
  }

  /**
   * Views are looked up lazily and cached; onStop clears some cached views so they are looked up
   * again after restart.
   */
  private void setCurrentTimeText(String timeText) {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Saves the list scroll position and playback state every time the activity leaves the
    // foreground.
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // The service is given this playlist first, so pressing play switches it over from any
          // other playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, index 0 is sent.
          intent.putExtra("com.garlevex.fulltudj.viralmo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
          intent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist the step is delegated to it; otherwise the local
        // cursor moves and the list is redrawn without any playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and any other mode, so a stored SHUFFLE turns shuffle off.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            return;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears it. When no service is bound or
   * it plays another playlist, every control is reset to idle; otherwise the controls are synced
   * to the service's track.
   */
  private void refreshPlayerControls() {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService == null || !isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseVisibility(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          return;
        }
        return;
      }
      boolean updateProgress = false;
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack()) {
        // Duration sets the bar's maximum, so progress, seeks and TimeFormatter all share the
        // service's position units.
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is replaced only when no view is cached, nothing is set, or the placeholder is
        // showing, so text set from now-playing broadcasts is not overwritten.
        if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(this.audioService.getTitle());
        }
        int position = this.audioService.getPosition();
        if (position != -1) {
          this.seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = this.audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (this.audioService.isPlaying()) {
          updateProgress = true;
        }
        // Starts the once-a-second updater only while the service is playing.
        if (updateProgress) {
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.seekBar.setProgress(0);
      }
      // A new listener is installed on each refresh. A drag seeks only while the service is on
      // this playlist, but the time label always follows the thumb.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && Audio589222.this.audioService != null) {
            if (Audio589222.this.isPlayingThisPlaylist()) {
              Audio589222.this.audioService.seekTo(progress);
            }
            Audio589222.this.setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseVisibility(this.audioService.isPlaying());
    }
  }

  /**
   * Pause shows only when the caller says playing and the service holds this playlist; otherwise
   * play shows.
   */
  private void updatePlayPauseVisibility(boolean isPlaying) {
    boolean playing;
    if (!isPlaying || !isPlayingThisPlaylist()) {
      playing = false;
    } else {
      playing = true;
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playing) {
        // Play and pause share one spot, so exactly one is visible and the other gone.
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Ignores null or empty text and reuses one Toast object for every message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable, tinted primaryColor; SEQUENTIAL and any other mode reset
   * the drawable and tint it secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          color = this.primaryColor;
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the local and the service playlist. It persists the mode as
   * "PLAYLIST_MODE" with a synchronous commit and shows the toast only for non-empty text.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    Playlist audioServicePlaylist;
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    if (this.audioService != null) {
      audioServicePlaylist = this.audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      // When the service holds this same object, the shuffle above already changed it and
      // hasSameOrder holds, so it is not shuffled again. A separate service instance with a
      // different order is shuffled on its own.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
        audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain one. Both end tinted
   * primaryColor, and OFF or any other mode gets the plain drawable tinted secondaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.primaryColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
          color = this.primaryColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the service, the local playlist, the icon and the "REPEAT_MODE" preference, then shows
   * a toast for non-empty text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file no older than maxAgeMillis.
   * PlaylistManagerReceiver answers with LOADED, or with NOT_LOADED, which triggers
   * expandPlaylist.
   */
  private void loadPlaylistFromCache(long maxAgeMillis) {
    Intent intent = new Intent("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.LOAD", null, this, Audio589222_PlaylistManager.class);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589222_playlist.json");
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Seeds the manager's static slot with an empty playlist carrying the key, modes and owner. It
   * then starts expansion from the track resource arrays with saving afterwards, and shows refresh
   * progress until EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589222_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Must match the key used when the playlist is built inline in onCreate, so both paths produce
    // the same playlist identity.
    expander.key = "Audio589222/playlist_1028323_845159_589222";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();
    Audio589222_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589222_track_files);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589222_track_titles);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589222_track_descriptions);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589222_track_types);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589222_playlist.json");
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then restores the
   * saved scroll position and runs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589222));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      // Scroll position lives in the activity's own preferences file, while shuffle and repeat
      // modes live in the shared file named by getAppPreferences.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          // Auto-play proceeds only when the service is stopped, or paused on another playlist.
          // For example, with autoPlayTrack 3 and the service paused on this playlist, nothing
          // plays, but autoPlayTrack is still reset to -1.
          if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
            playTrackAt(this.autoPlayTrack);
          }
          this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
          boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
            playTrackAt(0);
          }
        } else {
          // With nothing pending it returns early and leaves autoPlayPending as it is.
          return;
        }
        this.autoPlayPending = false;
      }
    }
  }

  /**
   * Named preferences file shared by both mode getters and setters.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.garlevex.fulltudj.viralmo.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Stored preferences win, with OFF as their default. valueOf throws for a stored name that is
   * not a constant, so the playlist and service fallbacks are reached only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode;
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode != null) {
      return repeatMode;
    }
    if (this.playlist != null) {
      return this.playlist.repeatMode;
    }
    if (this.audioService != null) {
      return this.audioService.getRepeatMode();
    }
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the default stored value.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode;
    SharedPreferences preferences = getAppPreferences();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (this.playlist != null) {
      return this.playlist.shuffleMode;
    }
    if (this.audioService != null) {
      return this.audioService.getShuffleMode();
    }
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Saves the first fully visible row (0 when none), plus the playlist's player state and current
   * track when a playlist exists. Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isDebug();
        // When the service holds a different playlist altogether, the method returns and leaves
        // the service untouched.
        if (!servicePlaylist.sameAs(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // When the service's index is missing or no longer points at its playing item, the item
          // is found in the new playlist by item and then by URL; -1 results when neither matches.
          int index = servicePlaylist.currentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index that is still invalid leaves the new playlist's current track unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrent(index);
          }
        }
        // Copies the player state so the new list shows the service's state; when the service has
        // no playlist, the new one is handed over without this step.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Forces the label visible after stopping, so a blink never leaves it hidden; nothing happens
   * before the label has been looked up.
   */
  private void stopBlinking() {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True when the service holds a playlist that isSamePlaylist matches, whether or not it is
   * playing.
   */
  private boolean isPlayingThisPlaylist() {
    if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
      return false;
    }
    return true;
  }

  /**
   * Expands the refresh action now when the menu item exists; otherwise it records the request for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    boolean progress = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      progress = false;
    }
    this.progressWhenReady = progress;
  }

  /**
   * Also clears any remembered request, so a later menu creation does not show progress.
   */
  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressWhenReady = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean activityHandled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      activityHandled = true;
    } else if (itemId == R.id.goto_current_track) {
      // Always answers with the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      activityHandled = true;
    } else if (itemId == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      activityHandled = true;
    } else if (itemId == R.id.repeat_mode_off) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        activityHandled = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        activityHandled = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        activityHandled = true;
      }
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.share) {
      String description = "";
      // Prefers the service's track title and URL. Without a service track it describes the
      // playlist's current item, and as a last resort it uses the app name.
      if (this.audioService != null && this.audioService.hasTrack()) {
        String trackTitle = this.audioService.getTitle();
        if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
          description = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasUrl()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + audioItem.url;
        }
      } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
        description = describeTrack(this.playlist.getCurrentItem());
      }
      if (description.length() == 0) {
        description = getString(R.string.listening_to, AppUtil.getAppName(this, this.accentColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, description);
      startActivity(intent);
      activityHandled = true;
    }
    if (activityHandled) {
      return true;
    }
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int shuffleModeId = R.id.shuffle_mode_on;
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleModeId = R.id.shuffle_mode_off;
        }
        MenuItem shuffleOffOnItem = subMenu.findItem(shuffleModeId);
        if (shuffleOffOnItem != null) {
          shuffleOffOnItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        int repeatModeId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatOffSingleAllItem = subMenu.findItem(repeatModeId);
        if (repeatOffSingleAllItem != null) {
          repeatOffSingleAllItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audio589222_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.garlevex.fulltudj.viralmo.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playlistConnection, BIND_AUTO_CREATE);
    }
    // Bound on every start without a guard, paired with the unguarded unbind in onStop.
    bindService(new Intent("com.garlevex.fulltudj.viralmo.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.garlevex.fulltudj.viralmo.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.garlevex.fulltudj.viralmo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.garlevex.fulltudj.viralmo.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.garlevex.fulltudj.viralmo.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.garlevex.fulltudj.viralmo.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter intentFilter2 = new IntentFilter("com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.garlevex.fulltudj.viralmo.SetRingtoneService.ERROR");
      intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter intentFilter3 = new IntentFilter("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
      }
    }
    refreshPlayerControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio589222_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.playlistConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    unbindService(this.cacheConnection);
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * The playlist travels through the manager's static slot, so it must be set before the SAVE
   * intent starts the service.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.SAVE", null, this, Audio589222_PlaylistManager.class);
    intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", "Audio589222_playlist.json");
    Audio589222_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio589222_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.canReach(this, "material");
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int controlColor) {
    if (bgColor != -1) {
      this.toolbarColor = bgColor;
      LinearLayout musicContainer = findViewById(R.id.music_controls);
      if (musicContainer != null) {
        musicContainer.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(controlColor);
  }

  /**
   * A titleColor of -1 derives primaryColor from the toolbar theme. secondaryColor is derived from
   * the theme colour and primaryColor, falling back to primaryColor. Buttons and labels take
   * primaryColor, while the shuffle and repeat icons take secondaryColor until their own updaters
   * run.
   */
  private void applyThemeColors(int titleColor) {
    if (titleColor == -1) {
      int styleResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
        this.primaryColor = ThemeUtil.getControlColor(ThemeUtil.getThemeColor(this, styleResId));
      }
    } else {
      this.primaryColor = titleColor;
    }
    this.secondaryColor = this.primaryColor;
    int styleResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
    if (styleResId != 0) {
      this.secondaryColor = ThemeUtil.getInactiveColor(ThemeUtil.getThemeColor(this, styleResId), this.primaryColor);
    }
    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }
    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColor);
    }
    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColor);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean restoringTrackInfo;
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio589222_activity_title);
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID as the inflated id, the inflated root keeps the id given in its own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = findViewById(R.id.recycler);
    // The recycler is used without a null check, so the layout must provide R.id.recycler.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = AppUtil.getThemeColor(this);
    }
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      } else {
        restoringTrackInfo = false;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable playlist is loaded from its cached file and any
    // other playlist is built inline from the resource arrays. When it is busy, the flags are
    // recomputed only on a fresh launch and progress is shown while it expands.
    if (!Audio589222_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio589222_track_types, R.array.Audio589222_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge = DateUtils.DAY_IN_MILLIS;
        // Restoring the info dialog sets the max age to 0; otherwise a cached playlist up to one
        // day old is accepted.
        if (this.showingTrackInfo || restoringTrackInfo) {
          maxAge = 0L;
        }
        loadPlaylistFromCache(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio589222/playlist_1028323_845159_589222";
        expander = expander.withResources(this, R.array.Audio589222_track_files, R.array.Audio589222_track_titles, R.array.Audio589222_track_descriptions, R.array.Audio589222_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio589222_track_types, R.array.Audio589222_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio589222_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
    // Records the current display rotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 makes the colours come from the theme until onToolbarSwatchReady supplies real ones.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Audio589222.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio589222.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling removes dialog 3 rather than hiding it, so the next request builds it
            // anew.
            if (Audio589222.this.pendingTask != null) {
              Audio589222.this.pendingTask.cancel(true);
              Audio589222.this.pendingTask = null;
              Audio589222.this.pendingItem = null;
              Audio589222.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
          setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // Each field's heading, divider and text are hidden when empty and shown when
          // set.
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(this.trackInfoTitle);
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
            return;
          }
          return;
        }
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audio589222.this.trackInfoScrollY);
              }
            });
            return;
          }
          return;
        }
        return;
      }
      return;
    }
    if (id == 3) {
      final AudioItem audioItem = this.pendingItem;
      if (audioItem != null) {
        if (audioItem.source.isLive()) {
          if (!differsFromLastHtml(audioItem.url)) {
            showTrackInfo(audioItem, Track.empty());
            return;
          }
          this.pendingItem = audioItem;
          TrackInfoLoader.TrackCallback trackCallback = new Audio589222_TrackCallback(this, audioItem);
          TrackInfoLoader loader = new TrackInfoLoader(trackCallback);
          this.pendingTask = loader;
          loader.execute(new String[]{audioItem.url});
          return;
        }
        this.pendingItem = audioItem;
        LookupCallback lookupCallback = new Audio589222_TrackInfoCallback(this, audioItem);
        if (audioItem.isAsset()) {
          AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(lookupCallback);
          this.pendingTask = assetLoader;
          try {
            String trackPath = audioItem.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // With folder "audio" and URL "a.mp3" the asset path becomes "audio/a.mp3"; a null or
            // empty folder leaves "a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Audio589222_TrackInfoRunnable(this, audioItem));
            }
            return;
          }
        }
        RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(lookupCallback);
        this.pendingTask = remoteLoader;
        remoteLoader.execute(new String[]{audioItem.url});
        return;
      }
      // Without a pending item, an error runnable is posted instead.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Audio589222_TrackErrorRunnable(this));
      }
    }
  }

  /**
   * Track.empty() is compared by identity. With a real track, the title becomes the item title, a
   * blank line, then the song, and the status, listener counts and bitrate fill the stream
   * section. Artist, album and year are always cleared, so onPrepareDialog hides those rows.
   */
  private void setTrackInfo(AudioItem item, Track track) {
    String shoutcastInfo;
    if (track != null && track != Track.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = track.getSong().length() > 0 ? item.title + lineSeparator + lineSeparator + track.getSong() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, track.bitrate)).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    this.trackInfoShoutcast = shoutcastInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Clears the pending loader state, then on the UI thread swaps progress dialog 3 for info dialog
   * 2 with fresh content scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final Track track) {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          Audio589222.this.removeDialog(3);
          Audio589222.this.setTrackInfo(item, track);
          Audio589222.this.trackInfoScrollY = 0;
          Audio589222.this.showingTrackInfo = true;
          Audio589222.this.showDialog(2);
          Audio589222.this.differsFromLastHtml(item.url);
        }
      });
    }
  }

  /**
   * Reconciles each playlist entry's cache record with the files on disk and the network policy,
   * and, when the player service is bound, with the playing state. It reads the activity's fields
   * from a background thread and reports whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio589222 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && this.activity.audioCacheService != null) {
        // Wi-Fi connectivity decides whether downloaded entries stay valid; the cellular setting
        // decides whether queued entries start downloading.
        boolean downloadAllowed = ConnectivityUtil.isWifiConnected();
        boolean autoDownload = ConnectivityUtil.isCellularAllowed();
        if (this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // isCurrent is only acted on together with samePlaylist, so another playlist's current
          // item never marks one of these entries.
          AudioItem currentTrack = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.isSameTrack(currentTrack);
              if (this.activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  // An entry flagged as downloaded stays so only while downloadAllowed is
                  // true and its file exists.
                  if (!(downloadAllowed && this.activity.isCachedFilePresent(cacheItem.filename))) {
                    this.activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                  if (downloadAllowed && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
                  }
                  changed = true;
                }
                CacheItem.State status = cacheItem.state;
                // Queued cacheable, non-live entries start downloading when cellular use is
                // allowed.
                if (autoDownload && status == CacheItem.State.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    this.activity.audioCacheService.downloadIfNeeded(item.url);
                  }
                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!samePlaylist || !isCurrent)) {
                  this.activity.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED when paused. A stopped player leaves it as it is.
              if (samePlaylist && isCurrent) {
                CacheItem.State playStatus;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    playStatus = CacheItem.State.STREAMING;
                  } else {
                    playStatus = CacheItem.State.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  playStatus = CacheItem.State.PAUSED;
                }
                this.activity.audioCacheService.setStatus(url, playStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the player service, only the downloaded flags are reconciled.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (this.activity.audioCacheService.isDownloaded(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (downloadAllowed && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                    continue;
                  }
                  if (downloadAllowed && this.activity.isCachedFilePresent(cacheItem.filename)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (this.activity.playlist != null) {
        AudioCacheService audioCacheService = this.activity.audioCacheService;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's replies. Loaded or expanded playlists replace the local one and
   * keep the user's stored modes, NOT_LOADED triggers expansion, and ERROR_EXPANDING hides the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares against the old playlist; a
        // service with no playlist counts as same.
        boolean samePlaylist = Audio589222.this.audioService != null && (Audio589222.this.audioService.getPlaylist() == null || Audio589222.this.audioService.getPlaylist().isSamePlaylist(Audio589222.this.playlist));
        // Modes are read before the swap so the new playlist keeps the user's choices.
        Playlist.RepeatMode previousRepeatMode = Audio589222.this.getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = Audio589222.this.getShuffleMode();
        Playlist loadedPlaylist = Audio589222_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          Audio589222.this.playlist = loadedPlaylist;
          Audio589222.this.playlist.repeatMode = previousRepeatMode;
          Audio589222.this.playlist.shuffleMode = previousShuffleMode;
          Audio589222.this.syncServicePlaylist(Audio589222.this.playlist);
          Audio589222.this.refreshPlaylistView();
          Audio589222.this.updateShuffleIcon(Audio589222.this.getShuffleMode());
          Audio589222.this.updateRepeatIcon(Audio589222.this.getRepeatMode());
          // The loaded result is saved straight back through the manager.
          Audio589222.this.savePlaylist();
          if (samePlaylist) {
            Audio589222.this.audioService.setPlaylist(Audio589222.this.playlist);
            Audio589222.this.audioService.startPosition = 0;
          }
          Audio589222.this.refreshPlayerControls();
          if (Audio589222.this.audioService != null && Audio589222.this.isPlayingThisPlaylist() && Audio589222.this.audioService.getState() == AudioService.State.Paused) {
            if (Audio589222.this.blinker != null) {
              Audio589222.this.blinker.start();
            }
          }
        }
      } else if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or stale saved file falls back to expanding from the resource arrays.
        Audio589222.this.expandPlaylist();
      } else if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = Audio589222.this.audioService != null && (Audio589222.this.audioService.getPlaylist() == null || Audio589222.this.audioService.getPlaylist().isSamePlaylist(Audio589222.this.playlist));
        Playlist.RepeatMode previousRepeatMode = Audio589222.this.getRepeatMode();
        Playlist.ShuffleMode previousShuffleMode = Audio589222.this.getShuffleMode();
        Playlist expandedPlaylist = Audio589222_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null) {
          Audio589222.this.playlist = expandedPlaylist;
          Audio589222.this.playlist.repeatMode = previousRepeatMode;
          Audio589222.this.playlist.shuffleMode = previousShuffleMode;
          Audio589222.this.syncServicePlaylist(Audio589222.this.playlist);
          Audio589222.this.refreshPlaylistView();
          Audio589222.this.updateShuffleIcon(Audio589222.this.getShuffleMode());
          Audio589222.this.updateRepeatIcon(Audio589222.this.getRepeatMode());
          if (samePlaylist) {
            Audio589222.this.audioService.setPlaylist(Audio589222.this.playlist);
            Audio589222.this.audioService.startPosition = 0;
          }
        }
        // Progress is hidden even when the manager's slot held no playlist.
        Audio589222.this.hideRefreshAction();
      } else if (!"com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.STATUS");
        if (name != null) {
          // valueOf throws for a status name that is not a constant. ERROR_EXPANDING is the only
          // status that changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(name);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio589222.this.hideRefreshAction();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Mirrors player broadcasts into the controls, but only while the service holds this playlist;
   * everything else is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Audio589222.this.isPlayingThisPlaylist()) {
        if ("com.garlevex.fulltudj.viralmo.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.STATE");
          intent.getIntExtra("com.garlevex.fulltudj.viralmo.extra.PLAYER_TYPE", 0);
          switch (AudioService.State.valueOf(stateName)) {
            // Preparing shows the service's title, switches to the pause button and resets the
            // position to zero.
            case Preparing:
              if (Audio589222.this.audioService != null) {
                Audio589222.this.setTrackTitle(Audio589222.this.audioService.getTitle());
              }
              Audio589222.this.updatePlayPauseVisibility(true);
              Audio589222.this.stopBlinking();
              if (Audio589222.this.seekBar != null) {
                Audio589222.this.seekBar.setProgress(0);
              }
              Audio589222.this.setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (Audio589222.this.seekBar == null) {
                Audio589222.this.seekBar = (SeekBar) Audio589222.this.findViewById(R.id.seekbar);
              }
              if (Audio589222.this.seekBar != null) {
                Audio589222.this.seekBar.setProgress(0);
              }
              Audio589222.this.setCurrentTimeText("0:00");
              Audio589222.this.updatePlayPauseVisibility(false);
              Audio589222.this.stopBlinking();
              // Stopped clears the title unless the no_track placeholder is showing.
              if (Audio589222.this.statusText != null && !Audio589222.this.statusText.equals(Audio589222.this.getString(R.string.no_track))) {
                Audio589222.this.setTrackTitle("");
              }
              break;
            case Playing:
              Audio589222.this.refreshPlayerControls();
              Audio589222.this.updatePlayPauseVisibility(true);
              Audio589222.this.stopBlinking();
              break;
            // Paused shows play and starts the time label blinking.
            case Paused:
              Audio589222.this.updatePlayPauseVisibility(false);
              if (Audio589222.this.blinker != null) {
                Audio589222.this.blinker.start();
              }
              break;
            default:
              break;
          }
          // The list is redrawn after each state change so row indicators follow the player.
          RecyclerView.Adapter adapter = Audio589222.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.garlevex.fulltudj.viralmo.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio589222.this.seekBar != null) {
            int newPosition = intent.getIntExtra("com.garlevex.fulltudj.viralmo.extra.SEEK_POSITION", 0);
            Audio589222.this.seekBar.setProgress(newPosition);
            Audio589222.this.setCurrentTimeText(TimeFormatter.format(newPosition));
          }
        } else if ("com.garlevex.fulltudj.viralmo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.NOW_PLAYING_TEXT");
          // Empty text shows the placeholder. A stopped player with a real title showing gets
          // blank text instead of the new value.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = Audio589222.this.getString(R.string.no_track);
          } else if (Audio589222.this.audioService != null && Audio589222.this.audioService.getState() == AudioService.State.Stopped && Audio589222.this.statusText != null && !Audio589222.this.statusText.equals(Audio589222.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
          Audio589222.this.setTrackTitle(nowPlaying);
        } else if (!"com.garlevex.fulltudj.viralmo.broadcast.TRACK_CHANGED".equals(action)
            && "com.garlevex.fulltudj.viralmo.broadcast.ERROR".equals(action)) {
          // An error message, when present, replaces the track title.
          String message = intent.getStringExtra("com.garlevex.fulltudj.viralmo.extra.ERROR_MESSAGE");
          if (message != null) {
            Audio589222.this.setTrackTitle(message);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.garlevex.fulltudj.viralmo.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.garlevex.fulltudj.viralmo.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
