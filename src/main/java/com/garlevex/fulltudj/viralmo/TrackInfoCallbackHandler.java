package com.garlevex.fulltudj.viralmo;

/** A LookupCallback that takes the tags one by one; a null result hands on nulls. */
interface TrackInfoCallbackHandler extends LookupCallback {
    void onTrackInfoLoaded(String title, String album, String artist, String year);

    @Override
    default void onLookupResult(LookupResult result) {
        if (result == null) {
            onTrackInfoLoaded(null, null, null, null);
        } else {
            onTrackInfoLoaded(result.title, result.album, result.artist, result.year);
        }
    }
}
