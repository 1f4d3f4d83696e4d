package com.garlevex.fulltudj.viralmo;

/** Receives a live stream's status on the main thread; Track.empty() when it could not be read. */
interface TrackCallbackHandler {
    void onTrackLoaded(Track track);
}
