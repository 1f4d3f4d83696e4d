/*
 * Takes a lookup result for item, fills Audio589222's track-info fields from it and from item,
 * clears the pending lookup and item, then shows dialog 2 from the top.
 */
package com.garlevex.fulltudj.viralmo;

final class Audio589222_TrackInfoCallback implements LookupCallback {

	final Audio589222 activity;
	final AudioItem item;

	Audio589222_TrackInfoCallback(Audio589222 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings; title and description
		// still come from item.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
