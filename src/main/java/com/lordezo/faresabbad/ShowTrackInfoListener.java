/*
 * Handles a successful track-info answer for one AudioItem. It ends the pending request and copies
 * the item's title and url, plus the returned artist, album and genre, into the activity's track
 * fields. It then updates now-playing and the options menu and opens the track dialog.
 */
package com.lordezo.faresabbad;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class ShowTrackInfoListener implements TrackInfoListener {
   /**
    * The activity whose fields and dialogs are changed, and the item that supplies the title and
    * url.
    */
   final AudioplayerActivity activity;
   final AudioItem item;

   ShowTrackInfoListener(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Closes dialog 3, fills the track fields, then shows dialog 2. If info is null, artist, album
    * and genre are blank. Title and url always come from the item.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      AudioplayerActivity.endTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      // The comment is blank even when info is present, since TrackInfo supplies only artist,
      // album and genre here.
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      AudioplayerActivity.updateNowPlaying(this.activity);

      // Set before refreshOptionsMenu runs. TrackInfoTimeout calls refreshOptionsMenu earlier,
      // before the fields are filled.
      this.activity.showingTrackInfo = true;
      AudioplayerActivity.refreshOptionsMenu(this.activity);
      this.activity.showDialog(2);
   }
}
