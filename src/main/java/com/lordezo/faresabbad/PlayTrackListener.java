/*
 * Connects AudioLoader's callbacks for one tapped track to AudioplayerActivity: onLoaded passes
 * the result and item to onTrackLoaded, and onStatus keeps some messages for the failure toast.
 */
package com.lordezo.faresabbad;

import unnamed.AudioLoadResult;
import unnamed.AudioLoader;

final class PlayTrackListener implements AudioLoader.Listener {
   final AudioplayerActivity activity;
   final AudioItem item;

   PlayTrackListener(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(AudioLoadResult result) {
      AudioplayerActivity.onTrackLoaded(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep the message, and each one replaces the previous
      // loadErrorMessage. Other codes are dropped.
      if(code == -3 || code == -1) {
         this.activity.loadErrorMessage = message;
      }

   }
}
