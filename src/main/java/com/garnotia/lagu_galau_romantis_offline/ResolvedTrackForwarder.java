/*
 * Forwards a TrackInfoLoader result for one AudioItem to the activity. A resolved track goes with
 * the stored item to AudioplayerActivity.processResolvedTrack, and a failure only records its URL
 * on the activity.
 */
package com.garnotia.lagu_galau_romantis_offline;

final class ResolvedTrackForwarder implements TrackInfoLoader.ResultCallback {

	ResolvedTrackForwarder(AudioplayerActivity activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioplayerActivity activity;
	final AudioItem item;

	@Override
	public void onResolved(final ResolveResult result) {
		AudioplayerActivity.processResolvedTrack(activity, item, result);
	}

	@Override
	public void onFailure(final String failureUrl, final int resultCode) {
		// Only ERROR_NO_LOCATION and ERROR_OFFLINE store the message. Other codes are ignored.
		if (resultCode == TrackInfoLoader.ERROR_NO_LOCATION || resultCode == TrackInfoLoader.ERROR_OFFLINE)
			activity.lastFailureUrl = failureUrl;
	}
}
