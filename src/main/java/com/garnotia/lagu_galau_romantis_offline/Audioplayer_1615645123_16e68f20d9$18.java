package com.garnotia.lagu_galau_romantis_offline;

/**
 * Fills the track state from the item alone, with all text fields blank.
 */
final class Audioplayer_1615645123_16e68f20d9$18 implements Runnable {

	Audioplayer_1615645123_16e68f20d9$18(Audioplayer_1615645123_16e68f20d9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audioplayer_1615645123_16e68f20d9 activity;
	final AudioItem item;

	@Override
	public void run() {
		activity.removeDialog(3);
		Audioplayer_1615645123_16e68f20d9.clearTrackState(activity);
		// Here prepareTrackDialog runs before the fields are filled, whereas the info-loaded
		// listener runs it after.
		Audioplayer_1615645123_16e68f20d9.prepareTrackDialog(activity);
		activity.trackLocation = item.location;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackType = item.type;
		Audioplayer_1615645123_16e68f20d9.updateDisplay(activity);
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
