/*
 * Reads the artist, album and genre tags through MediaMetadataRetriever and stores them in plain
 * public fields. After read, none of those fields is ever null.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the tags of a local file or of an http(s) URL. A source that can't be read throws.
     */
    public static TrackInfo read(String source) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https sources use the overload that takes a header map, which accepts URLs.
            // Any other string is passed on as a path.
            if (source.startsWith("http://") || source.startsWith("https://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            // The retriever is released whether the tags were read or an exception was thrown.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes the empty string, so callers can format tags without checking for
        // null.
        return value != null ? value : "";
    }
}
