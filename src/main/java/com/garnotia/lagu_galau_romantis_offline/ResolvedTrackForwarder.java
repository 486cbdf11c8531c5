package com.garnotia.lagu_galau_romantis_offline;

/**
 * Forwards resolved tracks to the activity. On failure it only records the message.
 */
final class ResolvedTrackForwarder implements TrackInfoLoader.ResultCallback {

	ResolvedTrackForwarder(AudioplayerActivity activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final AudioplayerActivity activity;
	final AudioItem item;

	@Override
	public void onResolved(final ResolveResult r) {
		AudioplayerActivity.processResolvedTrack(activity, item, r);
	}

	@Override
	public void onFailure(final String s, final int n) {
		// Only codes -3 and -1 store the message. Other codes are ignored.
		if (n == -3 || n == -1)
			activity.lastFailureUrl = s;
	}
}
