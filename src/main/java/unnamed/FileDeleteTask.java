/*
 * Deletes files off the main thread and reports one combined flag back on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // The non-short-circuit &= keeps deleting the remaining paths after a failure, and any
        // single false makes the whole result false. With no paths at all, the result stays true.
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed: the deletions still happen and the result is dropped.
        if (callback != null)
            callback.onComplete(result);
    }
}
