/*
 * Handles playlist requests as a small state machine whose current PlaylistStatus is kept in a
 * field and also persisted to a private preferences file, so static helpers such as readStatus and
 * isLoadingOrExpanding can answer from any component. A load reads a Playlist.PlaylistFile, checks
 * its age and makes the result the static currentPlaylist. An expand builds a larger playlist from
 * currentPlaylist and four string-array resources, then may save it. A save writes currentPlaylist
 * to a named file. Every status broadcast reads the status field, so setStatus must run before the
 * matching broadcast, and cancellation is checked after each slow step.
 */
package com.lordezo.faresabbad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences and sent out through LocalBroadcastManager.
 * Cancel requests are acted on from onStartCommand on the main thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Intent actions that choose the branch in onHandleIntent. ACTION_CANCEL does its work in
     * onStartCommand and is a no-op once it reaches the queue.
     */
    public static final String
            ACTION_LOAD = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.action.LOAD";
    public static final String
            ACTION_EXPAND = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.action.EXPAND";
    public static final String
            ACTION_SAVE = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.action.SAVE";
    public static final String
            ACTION_CANCEL = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts sent through LocalBroadcastManager. BROADCAST_ERROR is used for both
     * failures and cancellations, and its EXTRA_STATUS tells which one happened.
     */
    public static final String
            BROADCAST_ERROR = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.broadcast.ERROR";
    public static final String
            BROADCAST_PLAYLIST_LOADED = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent only by the load branch, when loading was not cancelled but produced no playlist.
     */
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent after a successful save, carrying only the file name.
     */
    public static final String
            BROADCAST_PLAYLIST_SAVED = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent after a successful expansion, carrying only the playlist id.
     */
    public static final String
            BROADCAST_PLAYLIST_EXPANDED = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys. They use a shorter prefix than the actions and broadcasts, so they do not start
     * with KEY_PREFIX.
     */
    public static final String
            EXTRA_FILENAME = "com.lordezo.faresabbad.PlaylistManager.extra.FILENAME";
    public static final String
            EXTRA_PLAYLIST_ID = "com.lordezo.faresabbad.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name() string, which receivers can turn back into the enum with
     * valueOf.
     */
    public static final String
            EXTRA_STATUS = "com.lordezo.faresabbad.PlaylistManager.extra.STATUS";
    /**
     * These four ids name string-array resources. The expand branch hands them to addTracks in the
     * order files, titles, descriptions, track types.
     */
    public static final String
            EXTRA_FILES_RES_ID = "com.lordezo.faresabbad.PlaylistManager.extra.FILES_RES_ID";
    public static final String
            EXTRA_TITLES_RES_ID = "com.lordezo.faresabbad.PlaylistManager.extra.TITLES_RES_ID";
    public static final String
            EXTRA_DESCRIPTIONS_RES_ID = "com.lordezo.faresabbad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String
            EXTRA_TRACK_TYPES_RES_ID = "com.lordezo.faresabbad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra in the intent sent to request a playlist to be loaded from a file.
     * The value is the maximum age of the saved file in milliseconds; if it is positive, the
     * playlist is only loaded when the saved file is not older. Defaults to one day.
     */
    public static final String
            EXTRA_MAX_AGE_MILLISECS = "com.lordezo.faresabbad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra in the intent sent to request that the playlist be saved after its
     * expansion. The value is true or false. If true, then the
     * name of the file to save is specified with the extra EXTRA_FILENAME.
     */
    public static final String
            EXTRA_SAVE_AFTER_EXPANDING = "com.lordezo.faresabbad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The prefix of the playlist manager's identifiers.
     */
    public static final String KEY_PREFIX = "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager.";

    /**
     * The key name for the playlist manager status in the Shared Preferences file.
     */
    public static final String PREF_NAME_STATUS = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. This is the maximum age used when a load
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Only the expand branch assigns this, and nothing clears it, so the cancel check in a later
     * load on the same instance also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * ACTION_CANCEL sets this in onStartCommand. The load branch reads it after its slow step, and
     * the expand branch reads it before its slow step.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so the last loaded or expanded playlist outlives a stopped service instance
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Starts at UNKNOWN and then holds the last value passed to setStatus. The broadcasts read it
     * for EXTRA_STATUS, and onDestroy reads it to decide what to cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate. The service lifecycle runs onCreate before any onStartCommand or
     * onHandleIntent, so the broadcast helpers use this without a null check.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * IntentService needs a no-argument constructor so the system can create the service.
     */
    public PlaylistManager() {
    
        // The name given to the superclass is used to name the single worker thread.
        super(PlaylistManager.class.getSimpleName());
    
    }

    /**
     * Creates an intent that requests the playlist to be loaded from the given file,
     * whatever the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit intent aimed at this class, with no data Uri, so only the action and the
        // extras matter.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns the staleness check off, because loadPlaylist compares ages only when
        // the limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the single worker thread, one intent at a time in the order they arrived. An intent
     * with an unknown action, or a null intent, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    
                // This is written before any work starts, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
    
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets the one-day limit. createLoadIntent always
                // sets 0, which skips the age check.
                final long ageInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
    
                Playlist playlist = null;
    
                // A null or empty name fails at once with ERROR_LOADING. A null name is left out
                // of the error broadcast.
                if (playlistFilename == null || "".equals(playlistFilename)) {
    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);

                    return;
    
                } else {
    
                    // Cancellation is checked after the load returns, because the flag and the
                    // task states can be set from the main thread while loading runs.
                    playlist = loadPlaylist(playlistFilename, ageInMilliseconds);
    
                    // Loading was cancelled.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
    
                        // Move to CANCELLED_LOADING state and broadcast this state
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The broadcast carries CANCELLED_LOADING and the file name, but no
                        // playlist id.
                        broadcastError(playlistFilename, null);
    
                        return;
                    }
    
                }
                
                if (playlist != null) {
    
                    // This also makes the result the static current playlist.
                    broadcastPlaylistLoaded(playlistFilename, playlist);
                    
                } else {
    
                    // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(EXTRA_STATUS, status.name());
                    b.putExtra(EXTRA_FILENAME, playlistFilename);

    
                    broadcaster.sendBroadcast(b);
                }
    
                return;
            } else
                
            if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is persisted before any work starts, so isExpanding and the combined
                // checks report true while the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
    
                Playlist expandedPlaylist = null;
                
                // Retrieve the initial playlist.
                final Playlist initialPlaylist = currentPlaylist;
                
                // currentPlaylist is static. It may come from an earlier load or expand in this
                // process, possibly on an instance that has already stopped, or from
                // setCurrentPlaylist.
                if (initialPlaylist != null) {

                    // Kept in a local so the later failure and cancel broadcasts can still name
                    // the playlist.
                    final String id = initialPlaylist.id;
                    
                    // All four resource ids must be supplied. A missing extra gives 0, which is
                    // not a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                    final String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a non-empty name. A null name passes this test
                    // but is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterWards =
                            !("".equals(playlistFilename))
                                    &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // The cancel arrived before expansion began, so no expander is created.
                    if (cancelled) {
    
                        // Move onto the CANCELLED_EXPANDING state and broadcast this.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Expand errors carry only the playlist id. The save file name is never
                        // put into them.
                        broadcastError(null, initialPlaylist.id);
    
                        return;
                    } else {
                        
                        final Resources resources = getResources();
                        if (resources != null) {
                            
                            // This is kept in the field so that a cancel request or onDestroy can
                            // stop it while addTracks runs.
                            expander =
                            new Playlist
                                    .PlaylistExpander(initialPlaylist.id, initialPlaylist.title);

                            // The expander was created just before these reads, so a cancel that
                            // arrives during the reads still reaches it and is caught by the
                            // isCancelled check below.
                            String[] fs = resources.getStringArray(filesResId);
                            String[] ts = resources.getStringArray(titlesResId);
                            String[] ds = resources.getStringArray(descriptionsResId);
                            String[] tts = resources.getStringArray(trackTypesResId);
                            // The expander receives the original's id, title, description, author,
                            // date and artwork. The tracks come from the four arrays.
                            expander.description = initialPlaylist.description;
                            expander.author = initialPlaylist.author;
                            expander.date = initialPlaylist.date;
                            expander.artwork = initialPlaylist.artwork;
                            // The result of build becomes the expanded playlist. If build returns
                            // null, or if getResources returned null, expandedPlaylist stays null
                            // and the expand ends in ERROR_EXPANDING.
                            expandedPlaylist = expander
                                    .addTracks(fs, ts, ds, tts)
                                    .build();
                        }
                    }
    
                    // If the expansion was cancelled while it was running, then simply return.
                    if (expander != null && expander.isCancelled()) {
    
                        // Move onto the CANCELLED_EXPANDING state and broadcast this.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
    
                        return;
                    }
    
                    if (expandedPlaylist != null) {
    
                        setStatus(PlaylistStatus.EXPANDED);
    
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
    
                        // The broadcast replaces the static current playlist with the expanded
                        // one. Saving happens afterwards, so SAVED or ERROR_SAVING follows
                        // EXPANDED.
                        broadcastPlaylistExpanded(expandedPlaylist);
    
                        // Save to a file if requested.
                        if (saveAfterWards) savePlaylist(expandedPlaylist, playlistFilename);
    
                    } else {
    
                        // Move onto the ERROR_EXPANDING state and broadcast this.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
    
                    }
                    
                    return;
                }

                // There is no playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Neither a file name nor an id is known here, so the error broadcast carries only
                // EXTRA_STATUS.
                broadcastError(null, null);
                
                return;
            } else
                
            if (ACTION_SAVE.equals(action)) {
    
                // SAVING is set here and set again inside savePlaylist when its inputs are valid.
                // onDestroy checks for SAVING so that it leaves a running save alone.
                setStatus(PlaylistStatus.SAVING);
    
                final String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current. A null playlist or a null or empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
    
                return;
            } else
            if (ACTION_CANCEL.equals(action)) {
            
                // Cancellation is handled in onStartCommand().
                return;
            }
        }
    }
    
    /**
     * Runs on the main thread for every start, before the intent joins the worker queue. This lets
     * a cancel take effect at once instead of waiting behind a long load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
    
            if (ACTION_CANCEL.equals(action)) {
                
                // This flag is never reset on this instance. A later start creates a new service
                // instance with the flag false again.
                cancelled = true;
                
                // Stop the PlaylistFile and expander tasks.
                if (playlistFile != null) {
                    // Together with the flag, this makes the load branch report CANCELLED_LOADING
                    // once load returns.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This ends the instance. onDestroy then cancels any file or expander work still
                // idle or running.
                stopSelf();
            }
        }
        
        // Every intent, including ACTION_CANCEL, is still handed on to be queued. The queued
        // cancel is a no-op in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replacing playlistFile makes a later cancel target this save. An IOException, a null
     * playlist or an empty name all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist pl, String name) {
        
        if (pl != null && name != null && !"".equals(name)) {
            
            setStatus(PlaylistStatus.SAVING);
            // A new file task is made for each save and replaces the field, so a later cancel or
            // onDestroy acts on this save rather than on an earlier load.
            playlistFile = new Playlist.PlaylistFile(pl);
            
            try {
                playlistFile.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(name);
                
                // Only this return skips the error path. An IOException, or a failed guard above,
                // falls through to ERROR_SAVING.
                return;
                
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The name is added to the broadcast whenever it is non-null, even when it is empty.
        broadcastError(name, null);
    }
    
    /**
     * EXTRA_STATUS comes from the current status, so callers set the status first. The filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String name, String id) {
        
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        // Every broadcast built here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
        // list that category as well as the action in order to match.
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
    
        if (name != null) {
            b.putExtra(EXTRA_FILENAME, name);
        }
        if (id != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, id);
        }
    
        broadcaster.sendBroadcast(b);
    }
    
    /**
     * Unlike the error broadcast, this one carries no EXTRA_STATUS. The SAVED status can be read
     * through readStatus.
     */
    private void broadcastPlaylistSaved(String filename) {
        
        Intent b = new Intent();
        b.setAction(BROADCAST_PLAYLIST_SAVED);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_FILENAME, filename);
    
        broadcaster.sendBroadcast(b);
    }
    
    /**
     * Returns null when loading is cancelled or failed, or when the file is stale, missing or
     * unreadable. The status is set to say which.
     */
    private Playlist loadPlaylist(String filename, long ageInMilliseconds) {
        
        Playlist loadedPlaylist = null;
        
        // A new file task is made for each load and replaces the field, so a cancel arriving now
        // targets this load.
        playlistFile = new Playlist.PlaylistFile();
        
        try {
            // The time is taken before loading, so the time spent reading does not count
            // toward the file's age.
            final long now = System.currentTimeMillis();
            
            // A missing file throws FileNotFoundException and other read errors throw IOException.
            // Both are caught below and turned into a status.
            playlistFile.load(this, filename);
            
            // Stop if loading the PlaylistFile was cancelled or failed. The caller sets the
            // status for a cancel.
            if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() ||
                    (playlistFile.state
                            == Playlist.PlaylistFile.FileState.FAILED)) return loadedPlaylist;
            
            final long lastModified = playlistFile.lastModified;
            final long age = now - lastModified;
            
            // Example: with a one-day limit, a file modified 25 h ago has an age of 90,000,000
            // ms, which is over 86,400,000, so it is STALE. A negative age (a modification
            // time in the future) is also treated as stale.
            if (ageInMilliseconds > 0 && (age < 0 || age > ageInMilliseconds)) {
                
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
                
            } else {

                // The playlist is built from the loaded file task, with this service as the
                // Context.
                loadedPlaylist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);

                // This call runs before onHandleIntent's cancellation check, so AudioService is
                // told about the playlist even when the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            }
            
        } catch (FileNotFoundException fnx) {
            
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass of it. A missing file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException iox) {
            
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        // Only the catch blocks reach this line, so the value returned here is always null.
        return loadedPlaylist;
    }
    
    /**
     * With a null playlist nothing is sent and currentPlaylist keeps its old value.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent b = new Intent();
            b.setAction(BROADCAST_PLAYLIST_LOADED);
            b.addCategory(Intent.CATEGORY_DEFAULT);
 
            // This is set before sending, so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            b.putExtra(EXTRA_FILENAME, filename);
            b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(b);
        }
    }
    
    /**
     * Only the id goes into the intent, not the playlist itself. Receivers can reach the playlist
     * through getCurrentPlaylist. A null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        
        if (playlist != null) {
            Intent b = new Intent();
            b.setAction(BROADCAST_PLAYLIST_EXPANDED);
            b.addCategory(Intent.CATEGORY_DEFAULT);

            // This is set before sending, for the same reason as for a loaded playlist.
            currentPlaylist = playlist;
            b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(b);
        }
    }
    
    /**
     * Lets other classes replace the static playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        
        currentPlaylist = playlist;
        
    }
    
    /**
     * Returns null until some playlist has been loaded, expanded or set in this process.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Convenience method for obtaining the playlist manager status from the Shared Preferences
     * file from which it was written in setStatus().
     * @param context The Context.
     * @return The status; if the status is absent it is assumed that it is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        
        // The preferences file name must match the one used in writeStatus. A stored name that is
        // not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager", MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains(PREF_NAME_STATUS)) {
                final String stName = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                st = PlaylistStatus.valueOf(stName);
            }
        }
        
        return st;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        // Two copies are kept. The field serves this instance's broadcasts and onDestroy, and the
        // stored value serves the static helpers, which have no instance to ask.
        writeStatus(PREF_NAME_STATUS, status);
    }

    private void writeStatus(String k, PlaylistStatus v) {

        // Uses the same private file name as readStatus. MODE_PRIVATE makes the file readable only
        // by this app.
        final SharedPreferences prefs = getSharedPreferences(
                "com.lordezo.faresabbad.Audioplayer_1592987816_c7ef48274a.PlaylistManager", MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(k, v.name());
                ed.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {     
        
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so none of these broadcasts
        // leave the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // A save that is in progress is left to finish. Only idle or running file work is
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                
                playlistFile != null &&
                
                ((playlistFile.state
                        == Playlist.PlaylistFile.FileState.IDLE) ||
                
                (playlistFile.state
                        == Playlist.PlaylistFile.FileState.RUNNING))) {
            
            playlistFile.state =
                    Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        // The expander is cancelled whatever the status, if it is idle or running.
        if (expander != null &&
                
                ((expander.state ==
                        Playlist.PlaylistExpander.ExpanderState.IDLE) ||
                        
                        (expander.state ==
                                Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            
            expander.cancel();
        }
        
        // The base class then quits the worker looper, so requests still waiting in the queue are
        // never run.
        super.onDestroy();
    }

    /**
     * Checks the state of the PlaylistManager's
     * status field persisted in the Shared Preferences.
     */
    static boolean isExpanding(ContextWrapper context) {

        // This reflects the last persisted status, which stays EXPANDING until the next setStatus,
        // even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding, this reads the persisted status, not a live service, so a status left
     * behind by a stopped instance still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * True when the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Exposes KEY_PREFIX, the shared start of every action and broadcast name declared above.
     */
    public static String getPreferenceKeyPrefix() { return KEY_PREFIX; }
}
