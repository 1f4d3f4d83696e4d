package com.garlevex.fulltudj.viralmo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file (http URL) with MediaMetadataRetriever. */
final class RemoteTrackInfoLoader extends TrackInfoTask<String, LookupResult> {
    private final LookupCallback callback;

    RemoteTrackInfoLoader(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers variant is the one that reads over HTTP.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LookupResult.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        callback.onLookupResult(result);
    }
}
