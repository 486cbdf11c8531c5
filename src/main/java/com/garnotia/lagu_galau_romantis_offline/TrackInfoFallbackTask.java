/*
 * Runnable that shows the track dialog without fetched metadata: it removes dialog 3, resets the
 * player's track state, fills only the item's title and location and leaves the rest blank, then
 * refreshes the display and shows dialog 2.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class TrackInfoFallbackTask implements Runnable {

	final AudioItem item;

	final AudioplayerActivity player;

	TrackInfoFallbackTask(AudioplayerActivity pPlayer, AudioItem pAudioItem) {
		player = pPlayer;
		item = pAudioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		AudioplayerActivity.clearTrackState(player);
		AudioplayerActivity.prepareTrackDialog(player);
		player.infoTitle = this.item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoLocation = this.item.location;

		AudioplayerActivity.updateDisplay(player);

		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
