package com.garnotia.lagu_galau_romantis_offline;

final class Audioplayer_1615645123_16e68f20d9$17 implements TrackInfoListener {

	Audioplayer_1615645123_16e68f20d9$17(Audioplayer_1615645123_16e68f20d9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audioplayer_1615645123_16e68f20d9 activity;
	final AudioItem item;

	@Override
	public void onInfoLoaded(final TrackInfo track) {
		// Clears the previous track state before filling it in. A null track leaves title, artist
		// and album as empty strings.
		activity.removeDialog(3);
		Audioplayer_1615645123_16e68f20d9.clearTrackState(activity);
		activity.trackLocation = item.location;
		if (track != null) {
			activity.trackTitle = track.title;
			activity.trackArtist = track.artist;
			activity.trackAlbum = track.album;
		}
		else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackComment = "";
		activity.trackType = item.type;
		Audioplayer_1615645123_16e68f20d9.updateDisplay(activity);
		// Set after updateDisplay and before the dialog is prepared and shown.
		activity.trackInfoLoaded = true;
		Audioplayer_1615645123_16e68f20d9.prepareTrackDialog(activity);
		activity.showDialog(2);
	}
}
