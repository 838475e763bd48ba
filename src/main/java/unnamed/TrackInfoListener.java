/*
 * A callback through which a TrackInfo result is delivered.
 */
package unnamed;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
