/*
 * Reports whether external storage is mounted for reading and writing, by comparing the storage
 * state string with MEDIA_MOUNTED.
 */
package unnamed;

import android.os.Environment;

public class StorageState {
    /**
     * External storage can be read and written.
     */
    public static boolean isReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
