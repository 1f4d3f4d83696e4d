/*
 * Passes a track-info loader's result for one AudioItem to the Audio589222 activity: a loaded
 * Track is shown, and for error codes -3 and -1 the HTML is kept as lastBadHtml.
 */
package com.garlevex.fulltudj.viralmo;

final class Audio589222_TrackCallback implements TrackInfoLoader.TrackCallback {

	final Audio589222 activity;
	final AudioItem item;

	Audio589222_TrackCallback(Audio589222 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track info) {
		activity.showTrackInfo(item, info);
	}
	

	@Override
	public final void onTrackLoadError(String html, int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

}
