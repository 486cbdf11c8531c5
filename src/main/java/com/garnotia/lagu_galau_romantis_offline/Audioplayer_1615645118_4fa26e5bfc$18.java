package com.garnotia.lagu_galau_romantis_offline;

/**
 * Shows the info dialog with only the item's title and URL, all other fields blank.
 */
final class ItemFallbackRunnable implements Runnable {

    final Audioplayer_1615645118_4fa26e5bfc activity;
    final AudioItem item;

    ItemFallbackRunnable(Audioplayer_1615645118_4fa26e5bfc activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1615645118_4fa26e5bfc.access$5300(activity);
        Audioplayer_1615645118_4fa26e5bfc.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1615645118_4fa26e5bfc.access$5100(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
