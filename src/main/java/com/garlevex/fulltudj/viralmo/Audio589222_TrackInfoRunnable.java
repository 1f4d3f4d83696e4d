/*
 * Fills Audio589222's track-info fields from item alone, without a lookup result, and shows dialog
 * 2.
 */
package com.garlevex.fulltudj.viralmo;

final class Audio589222_TrackInfoRunnable implements Runnable {

	final Audio589222 activity;
	final AudioItem item;

	Audio589222_TrackInfoRunnable(Audio589222 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// These values match what the callback sets for a null result, so both paths give dialog 2
		// the same fields.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
