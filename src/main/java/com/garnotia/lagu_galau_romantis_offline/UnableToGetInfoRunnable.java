/*
 * Closes dialog 3 on the activity and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final AudioplayerActivity activity;

    UnableToGetInfoRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
