/*
 * Shows the current playlist as a one-column list and plays a tapped track. onCreate registers
 * playlistReceiver for PlaylistManager broadcasts, starts and binds AudioCacheService, and asks
 * PlaylistManager to load the saved playlist; a NOT_LOADED answer makes it expand the bundled
 * resource arrays instead. A tap sets selectedItem and hands the cached file, or else the URL, to
 * AudioLoader, whose PlayTrackListener returns to onTrackLoaded. The options menu acts on
 * selectedItem. Track info runs a numbered background read guarded by a time-out, with dialog 3
 * while it runs and dialog 2 for the result.
 */
package com.lordezo.faresabbad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import unnamed.AudioLoadResult;
import unnamed.AudioLoader;
import unnamed.ServiceBinder;
import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * The app's screen: the tracks of the playlist, a now-playing line, and an options menu that acts
 * on the track last tapped.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Private file names passed to PlaylistManager for the playlist and to switchCache for the
     * cache map.
     */
    static final String PLAYLIST_FILE_NAME = "playlist";
    static final String CACHE_FILE_NAME = "audio_cache";
    /**
     * Delay after which the posted TrackInfoTimeout runs if the request is still pending.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE = 3;

    /**
     * Read when dialog 2 is built and by updateNowPlaying; they start empty, so the dialog has
     * text before any info arrives.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";
    /**
     * While true, the Track info menu item is disabled; dismissing dialog 2 clears it.
     */
    boolean showingTrackInfo;
    /**
     * Written by PlayTrackListener.onStatus during a load and shown as the toast when the load
     * gives no player.
     */
    String loadErrorMessage;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private Runnable trackInfoTimeout;
    /**
     * Numbers the track-info requests, so that an answer to an ended request is dropped.
     */
    private int trackInfoRequest;
    private AudioCacheService cacheService;
    /**
     * The track last tapped, set in play and used by every menu action; while it is null the menu
     * does nothing.
     */
    private AudioItem selectedItem;
    private TextView nowPlaying;
    private LocalBroadcastManager broadcaster;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(CACHE_FILE_NAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService is null while unbound, and every use below checks for that.
            cacheService = null;
        }
    };

    /**
     * Shows a loaded or expanded playlist; with none saved, expands the bundled one.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both show whatever PlaylistManager currently holds; only
            // NOT_LOADED needs the bundled playlist.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandBundledPlaylist();
            else
                showPlaylist(PlaylistManager.getCurrentPlaylist());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Only broadcasts that carry the DEFAULT category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistReceiver, filter);

        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(new Intent(AudioCacheService.AUDIO_CACHE_START_ACTION, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The result comes back through playlistReceiver.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        // Ending the request first keeps its time-out from running and drops a late answer once
        // the activity is gone.
        endTrackInfoRequest(this);
        broadcaster.unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    private void expandBundledPlaylist() {
        // An empty playlist with the bundled id and title becomes current before the expand
        // request is sent. The request carries the resource ids of four parallel arrays, the file
        // to save under, and the save flag.
        PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this,
                PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the list empty and the title unchanged.
        tracks.clear();
        if (playlist != null) {
            setTitle(playlist.title);
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The cached file of the item while it is on disk, else its URL.
     */
    private String sourceOf(AudioItem item) {
        // isCached alone is not enough, because the file may have been removed from disk; in that
        // case the track streams from its URL.
        if (cacheService != null && cacheService.isCached(item.url)) {
            String path = cacheService.getItemPath(item.url);
            if (new File(path).exists())
                return path;
        }
        return item.url;
    }

    void play(AudioItem item) {
        // selectedItem is set before loading, so the menu targets the tapped track even when the
        // load fails.
        selectedItem = item;
        // Cleared so that a failure toast shows only a message from this load.
        loadErrorMessage = null;
        new AudioLoader(this).load(sourceOf(item), new PlayTrackListener(this, item));
    }

    static void onTrackLoaded(AudioplayerActivity activity, AudioItem item, AudioLoadResult result) {
        // A null player means the load failed; the toast shows loadErrorMessage, which stays null
        // when no status with code -3 or -1 arrived.
        if (result.player != null) {
            AudioService.play(result.player);
            activity.nowPlaying.setText(item.title);
        } else {
            Toast.makeText(activity, activity.loadErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the pending track-info request: its time-out is removed and a late answer dropped.
     */
    static void endTrackInfoRequest(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
        // Raising the counter makes the pending id stale: request 4 pending, end gives 5, and
        // onPostExecute sees 4 ≠ 5 and returns.
        activity.trackInfoRequest++;
    }

    static void updateNowPlaying(AudioplayerActivity activity) {
        StringBuilder line = new StringBuilder(activity.trackTitle);
        // Empty or null fields are skipped: title "A", artist "B", album "", genre "C" gives "A ·
        // B · C".
        for (String field : new String[] { activity.trackArtist, activity.trackAlbum, activity.trackGenre })
            if (field != null && field.length() > 0)
                line.append(" · ").append(field);
        activity.nowPlaying.setText(line);
    }

    static void refreshOptionsMenu(AudioplayerActivity activity) {
        // Makes onPrepareOptionsMenu run again, so the Track info item follows showingTrackInfo.
        activity.invalidateOptionsMenu();
    }

    /**
     * Shows dialog 3 while the tags are read in the background, then hands them to
     * ShowTrackInfoListener; TrackInfoTimeout runs when no answer comes in time and
     * TrackInfoFailure when the read fails.
     */
    private void requestTrackInfo(AudioItem item) {
        showDialog(3);
        // The id is captured so onPostExecute can tell whether this request is still the current
        // one.
        final int request = ++trackInfoRequest;
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        final TrackInfoListener listener = new ShowTrackInfoListener(this, item);
        final String source = sourceOf(item);
        // doInBackground runs on a worker thread, while onPostExecute runs on the main thread, the
        // only thread that reads or writes trackInfoRequest.
        new AsyncTask<Void, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... params) {
                try {
                    return TrackInfo.read(source);
                } catch (Exception ex) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                // A newer request or endTrackInfoRequest has already made this answer stale.
                if (request != trackInfoRequest)
                    return;
                if (failed) {
                    // The request is ended before TrackInfoFailure runs, so its time-out cannot
                    // fire afterwards.
                    endTrackInfoRequest(AudioplayerActivity.this);
                    new TrackInfoFailure(AudioplayerActivity.this).run();
                } else {
                    listener.onTrackInfo(info);
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(MENU_TRACK_INFO).setEnabled(!showingTrackInfo);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AudioItem item = selectedItem;
        // Nothing has been tapped yet, so the click is consumed without effect.
        if (item == null)
            return true;
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                requestTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                if (cacheService != null)
                    cacheService.download(item.url, false, false, null);
                return true;
            case MENU_DELETE:
                if (cacheService != null)
                    cacheService.deleteItem(item.url);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The message is formatted from the track fields only when the dialog is built;
        // removeDialog on dismiss makes the next showDialog(2) build it again with the current
        // values.
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getString(R.string.track_info_message, trackTitle, trackArtist,
                            trackAlbum, trackGenre, trackComment, trackUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                    removeDialog(2);
                    refreshOptionsMenu(AudioplayerActivity.this);
                }
            });
            return dialog;
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty subclass; the track_item root must be a
            // TextView for the cast in onBindViewHolder.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind, so a recycled view plays the item at its
            // new position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
