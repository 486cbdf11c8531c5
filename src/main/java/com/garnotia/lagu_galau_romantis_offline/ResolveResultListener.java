/*
 * Receives the outcome of resolving one audio item for AudioplayerActivity: a resolved result goes
 * with the item to processResolvedTrack, and on failure only no-location or offline errors record
 * the failing URL on the player.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class ResolveResultListener implements TrackInfoLoader.ResultCallback {

	final AudioItem item;

	final AudioplayerActivity player;

	ResolveResultListener(AudioplayerActivity pPlayer, AudioItem pAudioItem) {
		player = pPlayer;
		item = pAudioItem;
	}

	@Override
	public final void onResolved(ResolveResult result) {
		AudioplayerActivity.processResolvedTrack(player, item, result);
	}

	@Override
	public final void onFailure(String failureUrl, int error) {
		// only these error codes are remembered
		switch (error) {
			case TrackInfoLoader.ERROR_NO_LOCATION:
			case TrackInfoLoader.ERROR_OFFLINE:
				player.lastFailureUrl = failureUrl;
				break;
		}
	}
}
