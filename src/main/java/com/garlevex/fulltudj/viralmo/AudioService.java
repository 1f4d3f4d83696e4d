package com.garlevex.fulltudj.viralmo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist through MediaPlayer, started with PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS intents and bound by the screens. Every change is broadcast locally. The state getters
 * are also read from background threads, so they are backed by volatile fields.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.garlevex.fulltudj.viralmo.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA = P + "extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The live instance, for the playlist managers' hooks; set and read on the main thread. */
    private static AudioService instance;

    /** Offset in ms at which the next prepared track starts. */
    public int startPosition;

    private MediaPlayer player;
    private volatile State state = State.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String title;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile int duration = -1;

    /** A PLAY waiting for its playlist (id, index) to be loaded through the load intent. */
    private boolean pendingPlay;
    private String pendingId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.init(getApplicationContext());
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        setState(State.Stopped);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Playlist list = playlist;
        switch (String.valueOf(intent.getAction())) {
            case ACTION_PLAY:
                final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
                final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                pendingPlay = false;
                if (load != null && (list == null || !list.id.equals(id))) {
                    // Download then play for a playlist this service does not hold: it is loaded
                    // first, and onPlaylistLoaded plays the index.
                    pendingPlay = true;
                    pendingId = id;
                    pendingIndex = index;
                    send(load);
                } else if (state == State.Paused && list != null && AudioItem.isSame(list.getItem(index), currentItem)) {
                    resume();
                } else if (list != null && !list.isValidIndex(index)) {
                    // The play button of a list with no current track sends -1: the first
                    // track in play order starts.
                    start(list.advance(Playlist.AdvanceReason.MANUAL));
                } else {
                    start(index);
                }
                break;
            case ACTION_PAUSE:
                if (state == State.Playing || state == State.Preparing) {
                    if (prepared) {
                        player.pause();
                    }
                    setState(State.Paused);
                    stopForeground(true);
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                if (list != null) {
                    final int next = list.advance(Playlist.AdvanceReason.MANUAL);
                    if (next >= 0) {
                        start(next);
                    }
                }
                break;
            case ACTION_PREVIOUS:
                if (list != null) {
                    list.previous();
                    start(list.currentIndex());
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * A playlist manager loaded a playlist (worker thread). A pending PLAY for its id adopts it
     * and plays its index; any other load is left to the screens.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        MAIN.post(() -> {
            final AudioService service = instance;
            if (service != null && loaded != null && service.pendingPlay && loaded.id.equals(service.pendingId)) {
                service.pendingPlay = false;
                service.setPlaylist(loaded);
                service.start(service.pendingIndex);
            }
        });
    }

    /**
     * A playlist manager expanded a playlist (worker thread). A PLAY waiting for that id plays its
     * index in the expanded list, as after a load, and a held list of that id is replaced by it.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
        MAIN.post(() -> {
            final AudioService service = instance;
            final Playlist held = service != null ? service.playlist : null;
            if (expanded != null && held != null && held != expanded && held.id.equals(expanded.id)) {
                // The track in the player keeps its place in the expanded list.
                final int index = expanded.indexOf(service.currentItem);
                if (expanded.isValidIndex(index)) {
                    expanded.setCurrent(index);
                }
                service.setPlaylist(expanded);
            }
        });
    }

    private void send(final PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = false;
        }
    }

    /** Prepares the item at index of the service's playlist; it starts once prepared. */
    private void start(final int index) {
        final Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) {
            return;
        }
        list.setCurrent(index);
        final AudioItem item = list.getItem(index);
        release();
        currentItem = item;
        title = item.title;
        streaming = !item.isAsset();
        setState(State.Preparing);
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        final MediaPlayer mp = player = new MediaPlayer();
        mp.setOnPreparedListener(this::onPrepared);
        mp.setOnCompletionListener(p -> {
            // Advances by the current playlist's repeat and shuffle modes, and stops at the end.
            final Playlist now = playlist;
            final int next = now != null ? now.advance(Playlist.AdvanceReason.COMPLETED) : -1;
            if (next >= 0) {
                start(next);
            } else {
                stop();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            fail();
            return true;
        });
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + item.url);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy of a remote file is played instead of the stream.
                String source = item.url;
                final AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
                if (item.isCacheable() && map != null && map.isCached(item.url) && new File(map.getPath(item.url)).exists()) {
                    source = map.getPath(item.url);
                    streaming = false;
                }
                mp.setDataSource(source);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void onPrepared(final MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        duration = currentItem.source.isLive() ? -1 : mp.getDuration();
        // A pause while preparing leaves the prepared track paused.
        if (state == State.Preparing) {
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            resume();
        }
    }

    /** Starts the prepared track where it is, or waits for preparation to finish. */
    private void resume() {
        if (!prepared) {
            setState(State.Preparing);
            return;
        }
        player.start();
        setState(State.Playing);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setOngoing(true);
        final Playlist list = playlist;
        if (list != null && list.owner != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, list.owner), 0));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void fail() {
        stop();
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play)));
    }

    private void release() {
        final MediaPlayer mp = player;
        player = null;
        prepared = false;
        duration = -1;
        if (mp != null) {
            mp.release();
        }
    }

    /** Sets the state, on the playlist as well for its rows, and broadcasts it. */
    private void setState(final State newState) {
        state = newState;
        final Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Clears (false) the PLAY that waits for its playlist to load. */
    void setPendingPlay(final boolean pending) {
        pendingPlay = pending;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist; the track in the player plays on until the next PLAY. */
    void setPlaylist(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
        // The list left behind no longer plays here, so its rows show no play state.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = State.Stopped;
        }
        playlist = newPlaylist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current item plays from the network, not from an asset or a downloaded copy. */
    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return prepared;
    }

    /** The track length in ms, -1 when unknown (a live stream, or no prepared track). */
    int getDuration() {
        return duration;
    }

    /** The position in ms, -1 without a prepared track. */
    int getPosition() {
        final MediaPlayer mp = player;
        return prepared && mp != null ? mp.getCurrentPosition() : -1;
    }

    String getTitle() {
        return title;
    }

    /** Seeks the prepared track, or makes ms the start of the next one. */
    void seekTo(final int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    void setRepeatMode(final Playlist.RepeatMode mode) {
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
