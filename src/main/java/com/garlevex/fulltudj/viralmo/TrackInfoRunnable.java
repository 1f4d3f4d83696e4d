/*
 * Shows the track-info dialog without looked-up details: removes dialog 3, clears the pending task
 * and item, copies the item's title and description, blanks the other fields and resets scrolling.
 */
package com.garlevex.fulltudj.viralmo;

final class TrackInfoRunnable implements Runnable
{
	final Audio589211 audio;
	final AudioItem item;

	TrackInfoRunnable(final Audio589211 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.pendingTask = null;
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
