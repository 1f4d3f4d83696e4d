package com.garlevex.fulltudj.viralmo;

/**
 * Receives track-info results for one item and hands them back to the owning activity; the item is
 * captured at construction.
 */
final class Audio589222$16 implements TrackInfoLoader.TrackCallback {

	final Audio589222 this$0;
	final AudioItem val$item;

	Audio589222$16(Audio589222 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackLoaded(Track info) {
		this$0.showTrackInfo(val$item, info);
	}
	

	@Override
	public final void onTrackLoadError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML; any other code is ignored.
		switch (error) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
	}

}
