/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

	TrackInfoFailureToast(AudioplayerActivity activity) {
		this.activity = activity;
	}

	final AudioplayerActivity activity;

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
