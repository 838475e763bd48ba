/*
 * An immutable pairing of a source string with the player prepared for it. A null player means the
 * load failed.
 */
package unnamed;

import android.media.MediaPlayer;

/**
 * A player prepared on a source, or no player when loading failed.
 */
public class AudioLoadResult {
    public final String source;
    public final MediaPlayer player;

    public AudioLoadResult(String source, MediaPlayer player) {
        this.source = source;
        this.player = player;
    }
}
