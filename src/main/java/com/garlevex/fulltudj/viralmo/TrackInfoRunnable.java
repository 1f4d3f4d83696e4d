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
		// Shows the same dialog as TrackInfoCallback but without a lookup, so only the title and
		// description are filled.
		audio.removeDialog(3);

		Audio589211.access$5300(audio);
		Audio589211.access$5500(audio);

		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio589211.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
