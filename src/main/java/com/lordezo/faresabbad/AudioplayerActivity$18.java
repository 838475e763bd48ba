package com.lordezo.faresabbad;

final class AudioplayerActivity$18 implements Runnable {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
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
      AudioplayerActivity.access$7000(this.activity);
      AudioplayerActivity.access$7200(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      AudioplayerActivity.access$6800(this.activity);

      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
