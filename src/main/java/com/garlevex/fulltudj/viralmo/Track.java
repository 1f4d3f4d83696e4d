package com.garlevex.fulltudj.viralmo;

/**
 * A live stream's status as its server's 7.html reports it: listeners, status, bitrate and the
 * current song.
 */
final class Track {
    private static final Track EMPTY = new Track();

    int currentListeners;
    /** Non-zero when the stream source is online. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String song = "";

    /** The one "no stream metadata" track; callers compare against it by reference. */
    static Track empty() {
        return EMPTY;
    }

    /** The current song, "" when the server names none; never null. */
    String getSong() {
        return song;
    }
}
