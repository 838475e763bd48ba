package com.lordezo.faresabbad;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity activity;

   AudioplayerActivity$19(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
