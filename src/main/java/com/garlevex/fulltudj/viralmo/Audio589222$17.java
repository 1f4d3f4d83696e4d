package com.garlevex.fulltudj.viralmo;

final class Audio589222$17 implements LookupCallback {

	final Audio589222 this$0;
	final AudioItem val$item;

	Audio589222$17(Audio589222 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Fields are filled and prepared before the flag is set and dialog 2 is shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
