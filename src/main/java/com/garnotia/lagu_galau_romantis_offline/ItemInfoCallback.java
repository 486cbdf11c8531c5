/*
 * Takes the track info for one audio item and copies it into the activity's info fields, using
 * empty strings for artist, album and genre when the info is null, then refreshes the display and
 * shows dialog 2 in place of dialog 3.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class ItemInfoCallback implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    ItemInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackState(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.updateDisplay(activity);
        // Set only after every info field is filled and the display is updated, just before the
        // dialog is prepared.
        activity.trackInfoReady = true;
        AudioplayerActivity.prepareTrackDialog(activity);
        activity.showDialog(2);
    }
}
