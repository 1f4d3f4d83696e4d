/*
 * Removes Audio589222's dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * leaving pendingTask and pendingItem untouched.
 */
package com.garlevex.fulltudj.viralmo;

import android.widget.Toast;

final class Audio589222_TrackErrorRunnable implements Runnable {

	final Audio589222 activity;

	Audio589222_TrackErrorRunnable(Audio589222 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
