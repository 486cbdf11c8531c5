/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final AudioplayerActivity player;

	TrackInfoErrorToast(AudioplayerActivity pPlayer) {
		player = pPlayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
