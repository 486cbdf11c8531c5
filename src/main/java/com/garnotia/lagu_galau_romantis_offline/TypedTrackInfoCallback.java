/*
 * Fills the activity's info fields for one AudioItem from the returned track, taking location and
 * type from the item and empty strings when the track is null.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class TypedTrackInfoCallback implements InfoCallback {

	TypedTrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioplayerActivity activity;
	final AudioItem item;

	@Override
	public void onTrackInfo(final TrackInfo track) {
		// The display is updated and trackInfoReady is set before dialog 2 is prepared and shown.
		activity.removeDialog(3);
		AudioplayerActivity.clearTrackState(activity);
		activity.infoLocation = item.location;
		if (track != null) {
			activity.infoTitle = track.title;
			activity.infoArtist = track.artist;
			activity.infoAlbum = track.album;
		}
		else {
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoType = item.type;
		AudioplayerActivity.updateDisplay(activity);
		activity.trackInfoReady = true;
		AudioplayerActivity.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}
