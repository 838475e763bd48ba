/*
 * A Runnable for one AudioItem, used when no track info is available. It ends the pending request
 * and opens the same track dialog as ShowTrackInfoListener, filled from the item alone.
 */
package com.lordezo.faresabbad;

final class TrackInfoTimeout implements Runnable {
   /**
    * The activity to update, and the item whose title and url fill the dialog.
    */
   final AudioplayerActivity activity;
   final AudioItem item;

   TrackInfoTimeout(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fallback without track info. Closes dialog 3 and shows dialog 2 with only the item's title
    * and url, leaving artist, album, genre and comment blank.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      AudioplayerActivity.endTrackInfoRequest(this.activity);
      // Unlike ShowTrackInfoListener, the menu is refreshed before showingTrackInfo is set to
      // true.
      AudioplayerActivity.refreshOptionsMenu(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      AudioplayerActivity.updateNowPlaying(this.activity);

      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
