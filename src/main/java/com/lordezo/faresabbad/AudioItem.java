/*
 * Immutable track record; Playlist.PlaylistFile writes and reads its four strings in field order,
 * and the expander fills them from parallel arrays.
 */
package com.lordezo.faresabbad;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
