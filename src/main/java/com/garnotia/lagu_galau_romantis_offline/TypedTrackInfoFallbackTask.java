/*
 * A fallback that removes dialog 3, clears the track state, and fills the info fields with only
 * the item's location and type.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class TypedTrackInfoFallbackTask implements Runnable {

	TypedTrackInfoFallbackTask(AudioplayerActivity activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioplayerActivity activity;
	final AudioItem item;

	@Override
	public void run() {
		activity.removeDialog(3);
		AudioplayerActivity.clearTrackState(activity);
		// Here prepareTrackDialog runs before the fields are filled, whereas TypedTrackInfoCallback
		// runs it after.
		AudioplayerActivity.prepareTrackDialog(activity);
		activity.infoLocation = item.location;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoType = item.type;
		// The display is updated and trackInfoReady is set before dialog 2 is shown.
		AudioplayerActivity.updateDisplay(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
