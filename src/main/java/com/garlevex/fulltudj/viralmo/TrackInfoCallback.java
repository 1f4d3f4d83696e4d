/*
 * Fills the activity's track-info fields from a lookup result, sets the title and description from
 * the item, clears the pending task and item, resets scrolling and then shows dialog 2.
 */
package com.garlevex.fulltudj.viralmo;

/**
 * Shows the track info dialog with the looked-up details, if any.
 */
final class TrackInfoCallback implements LookupCallback
{
	final Audio589211 audio;
	final AudioItem item;

	TrackInfoCallback(final Audio589211 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLookupResult(final LookupResult result)
	{
		audio.removeDialog(3);

		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;

		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			// A null result still opens the dialog, just with blank artist, album and year.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
