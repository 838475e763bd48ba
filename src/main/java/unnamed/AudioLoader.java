/*
 * Prepares a MediaPlayer on an AsyncTask so that the blocking prepare call stays off the main
 * thread, then reports back on the main thread through a listener with two methods. The code field
 * also records progress: its value at the moment a step throws tells which step failed. That
 * decides both the status code and the message resource that are reported.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.lordezo.faresabbad.R;

/**
 * Prepares a MediaPlayer on a source in the background. A source that can't be opened reports
 * status -3, a player error -1; either is followed by a result that holds no player. The
 * listener is called on the main thread.
 */
public class AudioLoader {

    public interface Listener {
        void onLoaded(AudioLoadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;

    public AudioLoader(Context context) {
        // Holds the application context rather than the caller's, so a task still running does not
        // keep a shorter-lived context alive.
        this.context = context.getApplicationContext();
    }

    public void load(final String source, final Listener listener) {
        new AsyncTask<Void, Void, AudioLoadResult>() {
            private String message;
            private int code;

            @Override
            protected AudioLoadResult doInBackground(Void... params) {
                MediaPlayer player = new MediaPlayer();
                // Set before each step so that, if the step throws, code names it: -3 while the
                // source is being set, -1 once prepare has begun.
                code = -3;
                try {
                    player.setDataSource(source);
                    code = -1;
                    player.prepare();
                    return new AudioLoadResult(source, player);
                } catch (Exception ex) {
                    // The failed player is released here because no caller ever receives it. The
                    // result then carries null.
                    player.release();
                    message = context.getString(code == -3 ? R.string.unable_to_open_source : R.string.player_error, source);
                    return new AudioLoadResult(source, null);
                }
            }

            @Override
            protected void onPostExecute(AudioLoadResult result) {
                // message and code are only meaningful after a failure, so onStatus runs only when
                // no player came back. It always runs before onLoaded, which is called in every
                // case.
                if (result.player == null)
                    listener.onStatus(message, code);
                listener.onLoaded(result);
            }
        }.execute();
    }
}
