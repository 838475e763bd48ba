/*
 * A Runnable used when a track-info request fails: it closes the activity's dialog 3 and reports
 * the failure with a toast.
 */
package com.lordezo.faresabbad;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
   final AudioplayerActivity activity;

   TrackInfoFailure(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Closes dialog 3 and shows a long toast.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
