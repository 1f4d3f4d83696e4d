package com.garlevex.fulltudj.viralmo;

import android.media.MediaMetadataRetriever;

/** The tags read from an audio file; a missing tag is null. */
final class LookupResult {
    String title;
    String artist;
    String album;
    String year;

    /** Reads the tags of the retriever's data source, or returns null when it has none. */
    static LookupResult read(MediaMetadataRetriever retriever) {
        LookupResult result = new LookupResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (result.title == null && result.artist == null && result.album == null && result.year == null) {
            return null;
        }
        return result;
    }
}
