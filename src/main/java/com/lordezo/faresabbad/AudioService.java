/*
 * Holds the one MediaPlayer now playing and the current playlist in static fields. play, stop and
 * setPlaylist are synchronized on the class, so one player at a time is started or released. Both
 * playlist callbacks go through setPlaylist.
 */
package com.lordezo.faresabbad;

import android.media.MediaPlayer;

/**
 * The playback side: the player now playing and the playlist it plays from. A playlist with
 * another id stops what is playing.
 */
public class AudioService {

    private static Playlist playlist;
    private static MediaPlayer player;

    static synchronized void play(MediaPlayer newPlayer) {
        // The previous player is stopped and released before the new one starts.
        stop();
        player = newPlayer;
        player.start();
    }

    static synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    static void onPlaylistLoaded(Playlist loaded) {
        setPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        setPlaylist(expanded);
    }

    private static synchronized void setPlaylist(Playlist newPlaylist) {
        // The first playlist, or one with the same id, leaves playback running.
        if (playlist != null && !playlist.id.equals(newPlaylist.id))
            stop();
        playlist = newPlaylist;
    }
}
