package com.garlevex.fulltudj.viralmo;

/**
 * Fallback that shows the track-info dialog with only title and description.
 */
final class Audio589222$18 implements Runnable {

	final Audio589222 this$0;
	final AudioItem val$item;

	Audio589222$18(Audio589222 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same steps as the lookup callback with a null result, except the progress is hidden
		// before the fields are set.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
