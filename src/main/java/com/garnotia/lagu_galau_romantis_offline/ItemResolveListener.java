package com.garnotia.lagu_galau_romantis_offline;

/**
 * Passes the resolved result for an item back to the activity.
 */
final class ItemResolveListener implements TrackInfoLoader.ResultCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    /**
     * Holds the activity and item so results can be applied to the right item later.
     */
    ItemResolveListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolveResult resolveResult) {
        AudioplayerActivity.processResolvedTrack(activity, item, resolveResult);
    }

    @Override
    public final void onFailure(String extra, int resultCode) {
        // Only ERROR_NO_LOCATION and ERROR_OFFLINE update the status message; all others are ignored.
        if (resultCode == TrackInfoLoader.ERROR_NO_LOCATION || resultCode == TrackInfoLoader.ERROR_OFFLINE)
            activity.lastFailureUrl = extra;
    }
}
