/*
 * Clears the track state, then fills the activity's info fields from the item alone: title and
 * location are kept, and artist, album, genre and comment are left blank. It then marks the info
 * ready and opens dialog 2.
 */
package com.garnotia.lagu_galau_romantis_offline;

/**
 * Shows the info dialog with only the item's title and URL, all other fields blank.
 */
final class ItemFallbackRunnable implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    ItemFallbackRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioplayerActivity.clearTrackState(activity);
        // Here the dialog is prepared before the fields are filled, whereas ItemInfoCallback
        // prepares it after.
        AudioplayerActivity.prepareTrackDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        AudioplayerActivity.updateDisplay(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
