/*
 * Holds a playlist's metadata and tracks, with two helpers that build one. PlaylistFile reads and
 * writes a playlist in a private app file: a MAGIC string, then id, title, description, author,
 * date and artwork, a track count, and four strings per track. PlaylistExpander builds a playlist
 * from parallel string arrays. Both helpers keep a volatile state that another thread may set to
 * CANCELLED, which the reading or adding loop polls.
 */
package com.lordezo.faresabbad;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description = "";
    public String author = "";
    public String date = "";
    public String artwork = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file must hold a playlist, either loaded or given to its constructor; the track list is
        // copied, but the AudioItem objects are shared.
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        author = file.playlist.author;
        date = file.playlist.date;
        artwork = file.playlist.artwork;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist stored in one of the app's private files. Its state may be set to CANCELLED from
     * another thread, which stops a load.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, RUNNING, CANCELLED, FAILED, DONE }

        private static final String MAGIC = "com.lordezo.faresabbad.Playlist/1";

        /**
         * Moves from IDLE or RUNNING to DONE or FAILED; a CANCELLED state set from outside is
         * never overwritten by load.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * Set only by a load that reads every track.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, one that holds no playlist IOException.
         */
        public void load(Context context, String name) throws IOException {
            // Only IDLE becomes RUNNING, so a cancel made before the call survives and stops the
            // loop at its first track.
            if (state == FileState.IDLE)
                state = FileState.RUNNING;
            File file = context.getFileStreamPath(name);
            try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                if (!MAGIC.equals(in.readUTF()))
                    throw new IOException(name + " is not a playlist");
                // Java evaluates arguments left to right, so id is read before title, matching the
                // order save writes them.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.author = in.readUTF();
                loaded.date = in.readUTF();
                loaded.artwork = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancelled load returns with the previous playlist and lastModified
                    // untouched.
                    if (isCancelled())
                        return;
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
                lastModified = file.lastModified();
            } catch (IOException ex) {
                // A cancel takes precedence over FAILED, so the state still shows the cancel when
                // the read then fails.
                if (!isCancelled())
                    state = FileState.FAILED;
                throw ex;
            }
            if (!isCancelled())
                state = FileState.DONE;
        }

        public void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            // The file is written directly under name, with no temporary file, in the same field
            // order that load reads.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
                out.writeUTF(MAGIC);
                for (String value : new String[] { playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.date, playlist.artwork })
                    out.writeUTF(value);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(track.url);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException ex) {
                state = FileState.FAILED;
                throw ex;
            }
            state = FileState.DONE;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types. A
     * cancel from another thread stops addTracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { IDLE, RUNNING, CANCELLED, DONE }

        public volatile ExpanderState state = ExpanderState.IDLE;
        public String description = "";
        public String author = "";
        public String date = "";
        public String artwork = "";
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Every array must be at least as long as files. A cancel returns with the tracks added so
         * far, so cancelling after 2 of 3 files leaves 2 tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * Copies the metadata fields and returns the same instance on every call, so later
         * addTracks calls also change a playlist already returned.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.date = date;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
