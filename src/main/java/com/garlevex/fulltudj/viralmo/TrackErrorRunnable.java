/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.garlevex.fulltudj.viralmo;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable
{
	final Audio589211 audio;

	TrackErrorRunnable(final Audio589211 audio)
	{
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
