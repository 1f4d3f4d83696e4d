/*
 * Reads the tags of one asset track in the background and hands them to the callback given at
 * construction. doInBackground uses the first descriptor and always releases the retriever and
 * closes the descriptor; onPostExecute passes the result to the callback, null when reading
 * failed.
 */
package com.garlevex.fulltudj.viralmo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file with MediaMetadataRetriever; the descriptor is closed after. */
final class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, LookupResult> {
    private final LookupCallback callback;

    AssetTrackInfoLoader(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LookupResult doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return LookupResult.read(retriever);
        } catch (RuntimeException e) {
            // The callback still runs with null, and its receiver then shows empty artist, album
            // and year.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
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
