/*
 * Declares the callback that reports a cache item's new status together with the string it came
 * from.
 */
package unnamed;

import com.lordezo.faresabbad.CacheItem;

/**
 * What a client may ask of the audio cache.
 */
public interface AudioCacheProvider {
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }
}
