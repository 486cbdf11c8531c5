/*
 * Fills the player's track-info fields from a received TrackInfo, using blank artist, album and
 * genre when it is null and always the item's own title and location. It then refreshes the
 * display, marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class TrackInfoCallback implements InfoCallback {

	final AudioItem item;

	final AudioplayerActivity player;

	TrackInfoCallback(AudioplayerActivity pPlayer, AudioItem pAudioItem) {
		player = pPlayer;
		item = pAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		AudioplayerActivity.clearTrackState(player);
		player.infoTitle = this.item.title;
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoLocation = this.item.location;

		AudioplayerActivity.updateDisplay(player);

		player.trackInfoReady = true;
		AudioplayerActivity.prepareTrackDialog(player);
		player.showDialog(2);
	}
}
