package com.garnotia.lagu_galau_romantis_offline;

/**
 * Forwards resolved tracks to the activity. On failure it only records the message.
 */
final class Audioplayer_1615645123_16e68f20d9$16 implements TrackResolver.Listener {

	Audioplayer_1615645123_16e68f20d9$16(Audioplayer_1615645123_16e68f20d9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	final Audioplayer_1615645123_16e68f20d9 activity;
	final AudioItem item;

	@Override
	public void onTrackResolved(final ResolveResult r) {
		Audioplayer_1615645123_16e68f20d9.processResolvedTrack(activity, item, r);
	}

	@Override
	public void onResolveError(final String s, final int n) {
		// Only codes -3 and -1 store the message. Other codes are ignored.
		if (n == -3 || n == -1)
			activity.resolveError = s;
	}
}
