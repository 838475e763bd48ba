/*
 * Tests PlaylistManager by starting it with intents on an AndroidHost and reading its answers from
 * the broadcasts that host records. Each test sets the shared current playlist with
 * setCurrentPlaylist, starts actions, then waits for the matching broadcast with next, which takes
 * it off the record. Because of that, later waits see the following broadcast, and a null from
 * find means no extra one came. Pipes made by host.pipe hold a load or save part way, so the test
 * can cancel it or query the status while it is still running. Outcomes are checked through the
 * status string extras.
 */
package com.lordezo.faresabbad;

import static com.lordezo.faresabbad.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.PlaylistStatus;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private AndroidHost host;
    /**
     * Broadcasts of the five actions named in setUp, in arrival order; entries are removed as the
     * tests consume them.
     */
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Recording starts before any action is sent, so no broadcast can arrive unseen.
        seen = host.record(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to PlaylistManager; the filename may be null, which the load test
        // uses to force an error.
        return new Intent(action, null, host.app, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        // The four array ids are read back by the expand test to check the result, and the save
        // flag is why a SAVED broadcast follows EXPANDED.
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** The first broadcast of the action, taken from the record once it comes. */
    private Intent next(String action) {
        // Blocks until a broadcast of this action is in the record.
        Intent intent = host.awaitBroadcast(seen, action);
        // Removing it lets a test wait for the same action twice without matching the old one
        // again.
        seen.remove(intent);
        return intent;
    }

    private Playlist playlist(String id) {
        // Every metadata field gets a value so the save and load round trip compares each one.
        Playlist playlist = new Playlist(id, "Title " + id);
        playlist.description = "Description";
        playlist.author = "Author";
        playlist.date = "2026-12-16";
        playlist.artwork = "art.png";
        return playlist;
    }

    private void save(Playlist playlist, String filename) {
        // The save writes the current playlist, so it must be set before the intent starts;
        // waiting for SAVED means the file exists on return.
        setCurrentPlaylist(playlist);
        host.start(intent(ACTION_SAVE, filename));
        next(BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        Playlist saved = playlist("one");
        saved.tracks.add(new AudioItem("http://localhost/1.mp3", "One", "First", "audio/mpeg"));
        saved.tracks.add(new AudioItem("http://localhost/2.ogg", "Two", "Second", "audio/ogg"));
        save(saved, "list");
        // Cleared so the checks below can only pass with values read from the file.
        setCurrentPlaylist(null);

        host.start(createLoadIntent(host.app, "list"));
        assertEquals("one", next(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertArrayEquals(new String[] { "one", "Title one", "Description", "Author", "2026-12-16", "art.png" },
                new String[] { loaded.id, loaded.title, loaded.description, loaded.author, loaded.date, loaded.artwork });
        assertEquals(2, loaded.tracks.size());
        AudioItem track = loaded.tracks.get(1);
        assertArrayEquals(new String[] { "http://localhost/2.ogg", "Two", "Second", "audio/ogg" },
                new String[] { track.url, track.title, track.description, track.type });
    }

    @Test
    public void loadsThatFindNoPlaylistSayWhy() throws Exception {
        save(playlist("old"), "old");
        // The file is dated two days back against a one-day limit (2 × 86400000 > 86400000), so
        // the load reports STALE.
        host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        host.start(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        assertEquals("STALE", next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        host.start(createLoadIntent(host.app, "missing"));
        assertEquals("NOT_FOUND", next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // The file exists but its content does not parse, which gives ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(host.app.getFileStreamPath("junk").toPath(), "not a playlist".getBytes());
        host.start(createLoadIntent(host.app, "junk"));
        assertEquals("ERROR_LOADING", next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // With no filename the failure comes as BROADCAST_ERROR instead of NOT_LOADED.
        host.start(intent(ACTION_LOAD, null));
        assertEquals("ERROR_LOADING", next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() throws Exception {
        setCurrentPlaylist(playlist("bundled"));
        host.start(expandIntent("expanded"));
        assertEquals("bundled", next(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        next(BROADCAST_PLAYLIST_SAVED);

        Playlist expanded = getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        // The starting playlist has no tracks, so one track per file entry gives exactly the array
        // length.
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.url);
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_track_types)[files.length - 1], last.type);
        // Metadata of the in-memory playlist survives expansion.
        assertEquals("Author", expanded.author);
        // Reads the saved file directly to prove the save after expansion wrote every track.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "expanded");
        assertEquals(files.length, new Playlist(file, host.app).tracks.size());

        setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        host.start(expandIntent("expanded"));
        assertEquals("ERROR_EXPANDING", next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws Exception {
        save(playlist("saved"), "saved");
        // A load from this pipe waits until the test writes to it.
        File pipe = host.pipe("piped");
        host.start(createLoadIntent(host.app, "piped"));
        host.start(expandIntent("expanded"));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // The cancel is sent before any bytes reach the pipe, so both the load and the
            // expansion are still pending when it arrives.
            host.start(intent(ACTION_CANCEL, null));
            out.write(Files.readAllBytes(host.app.getFileStreamPath("saved").toPath()));
        }
        // The load was started first, so its cancellation is reported first.
        assertEquals("CANCELLED_LOADING", next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals("CANCELLED_EXPANDING", next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        save(playlist("after"), "after"); // runs once the cancelled expansion has ended
        // Neither task reported again, and the cancelled load never announced success.
        assertNull(AndroidHost.find(seen, BROADCAST_ERROR));
        assertNull(AndroidHost.find(seen, BROADCAST_PLAYLIST_LOADED));
    }

    @Test
    public void statusQueriesFollowTheWrittenStatus() throws Exception {
        save(playlist("saved"), "saved");
        File pipe = host.pipe("piped");
        host.start(createLoadIntent(host.app, "piped"));
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // While the load waits on the pipe, only the loading status is set.
            assertTrue(isLoadingOrExpanding(host.app));
            assertFalse(isSavingOrExpanding(host.app));
            out.write(Files.readAllBytes(host.app.getFileStreamPath("saved").toPath()));
        }
        next(BROADCAST_PLAYLIST_LOADED);
        assertFalse(isLoadingOrExpanding(host.app));

        for (int i = 0; i < 5000; i++) // more than a pipe holds, so the save waits for the test
            getCurrentPlaylist().tracks.add(new AudioItem("http://localhost/" + i, "Title", "Description", "audio/mpeg"));
        // This save writes into the pipe, so it blocks until the test reads.
        host.start(intent(ACTION_SAVE, "piped"));
        try (FileInputStream in = new FileInputStream(pipe)) {
            assertTrue(isSavingOrExpanding(host.app));
            assertFalse(isLoadingOrExpanding(host.app) || isExpanding(host.app));
            // Reading to end of stream lets the save finish and send SAVED.
            while (in.read(new byte[4096]) >= 0) {
                // drain what the manager writes
            }
        }
        next(BROADCAST_PLAYLIST_SAVED);
        assertFalse(isSavingOrExpanding(host.app));
    }

    @Test
    public void anotherPlaylistStopsThePlayer() throws Exception {
        setCurrentPlaylist(playlist("bundled"));
        // Expanding into the file "bundled" gives the loads below a file whose playlist id is
        // "bundled".
        host.start(expandIntent("bundled"));
        next(BROADCAST_PLAYLIST_SAVED);
        // Gives the shadow player a 1000 ms track with no prepare delay, so prepare succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/music/a.mp3");
        player.prepare();
        AudioService.play(player);

        // Reloading the playlist with the same id leaves the player running.
        host.start(createLoadIntent(host.app, "bundled"));
        next(BROADCAST_PLAYLIST_LOADED);
        assertTrue(player.isPlaying());

        save(playlist("other"), "other");
        host.start(createLoadIntent(host.app, "other"));
        next(BROADCAST_PLAYLIST_LOADED);
        // Loading a playlist with another id ends the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
