package com.garlevex.fulltudj.viralmo;

/**
 * Receives the track info loaded for an AudioItem and hands it to the
 * Audio589211 activity.
 */
final class TrackCallback implements TrackInfoLoader.TrackCallback
{
	final Audio589211 audio;
	final AudioItem item;

	TrackCallback(final Audio589211 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final Track track)
	{
		// Forwards the loaded track to the activity.
		this.audio.showTrackInfo(this.item, track);
	}
	
	@Override
	public final void onTrackLoadError(final String message, final int statusCode)
	{
		// Only these status codes keep their message.
		switch (statusCode)
		{
			// Status -3 falls through to -1, so both store the message in lastBadHtml; every other
			// status code is dropped.
			case -3: //no break
			case -1:
				audio.lastBadHtml = message;
		}
	}
}
