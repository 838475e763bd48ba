/*
 * Drives the player screen under Robolectric with shadowed media classes. It covers expanding and
 * reloading the playlist, tapping tracks, the track info dialog and its timeout, downloading and
 * deleting a track through the cache, column count by screen size, and delivery of the media
 * button. setUp resets the host and makes only the first bundled URL playable, so tapping any
 * other track fails unless a test registers it. launch builds the activity with a launcher intent
 * and waits until the list shows a row for every bundled URL. Tests then act through clicks and
 * menu item ids and wait with host.await.
 */
package com.lordezo.faresabbad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private AndroidHost host;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // Tests pair urls[i] with the row at index i in the list.
        urls = host.app.getResources().getStringArray(R.array.playlist_files);
        playable(urls[0]);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static void playable(String source) {
        // MediaInfo(1000, 0) describes a track of 1000 ms that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Launches the screen as the launcher does and waits for its tracks. */
    private AudioplayerActivity launch() {
        // setup runs create, start, resume and visible, so the list is laid out and its rows can
        // be counted.
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        RecyclerView list = controller.get().findViewById(R.id.tracks);
        // Waits for one row per bundled URL, which needs the playlist to be fully loaded and
        // bound.
        host.await(() -> list.getChildCount() == urls.length);
        return controller.get();
    }

    private static TextView track(AudioplayerActivity activity, int index) {
        return (TextView) ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(index);
    }

    private static String nowPlaying(AudioplayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.now_playing)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheBundledPlaylistAndTheNextLoadsIt() {
        List<Intent> seen = host.record(PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        AudioplayerActivity first = launch();
        assertEquals("Track 3", track(first, 2).getText().toString());
        // The list must use ColumnGridLayoutManager.
        assertTrue(((RecyclerView) first.findViewById(R.id.tracks)).getLayoutManager() instanceof ColumnGridLayoutManager);
        // Waits until the expanded playlist has been saved, so that the second launch has
        // something to load.
        host.awaitBroadcast(seen, PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        first.finish();

        // Clearing the in-memory playlist makes the second launch read back what was saved.
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = launch();
        assertNotNull(AndroidHost.find(seen, PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        assertEquals("Track 3", track(second, 2).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItOrTellsWhyNot() {
        AudioplayerActivity activity = launch();
        track(activity, 0).performClick();
        // The first URL was made playable in setUp, so this tap must end with its title shown as
        // now playing.
        host.await(() -> nowPlaying(activity).equals("Track 1"));

        track(activity, 1).performClick();
        // The second URL was never registered with the shadow player, so opening it fails. The
        // toast gives the unable_to_open_source text with the URL, and the earlier title stays.
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_open_source, urls[1]), ShadowToast.getTextOfLatestToast());
        assertEquals("Track 1", nowPlaying(activity));
    }

    private String trackInfoShown() {
        // Reads the message of the newest dialog, expected to be the track info alert.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static boolean trackInfoEnabled(AudioplayerActivity activity) {
        // Builds and prepares a fresh menu to read the enabled state that the screen gives item 1.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(1).isEnabled();
    }

    @Test
    public void trackInfoShowsTagsOrWhatItHas() {
        // Only artist and genre are registered for the first URL, so album reads as empty.
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AudioplayerActivity activity = launch();
        track(activity, 0).performClick();
        host.await(() -> nowPlaying(activity).equals("Track 1"));

        shadowOf(activity).clickMenuItem(1);
        // A progress dialog shows while the tags are read in the background, and is then replaced
        // by the alert.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Tags that were not registered appear as empty strings in the message.
        assertEquals(activity.getString(R.string.track_info_message, "Track 1", "Reciter", "", "Speech", "", urls[0]), trackInfoShown());
        // Once read, the tags are also joined into the now playing line.
        assertEquals("Track 1 · Reciter · Speech", nowPlaying(activity));
        // The info item stays disabled while its dialog is open, and is enabled again after the
        // dialog is dismissed.
        assertFalse(trackInfoEnabled(activity));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trackInfoEnabled(activity));

        // A paused executor never runs the background read, so only the timeout can end the wait.
        // Idling for TRACK_INFO_TIMEOUT_MILLIS fires it, and the dialog shows the title and URL
        // with every tag empty.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(activity.getString(R.string.track_info_message, "Track 1", "", "", "", "", urls[0]), trackInfoShown());
        ShadowDialog.getLatestDialog().dismiss();
        // Restores the normal executor so that later background work in this test runs.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Reading the third URL's tags throws, so asking for its info must end in the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[2]), new IllegalArgumentException());
        track(activity, 2).performClick();
        // urls[2] is not playable, so the tap only shows a toast. Waiting for that toast makes
        // sure the tap was handled before info is requested.
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(activity).clickMenuItem(1);
        host.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception {
        // The returned URL goes unused because the download fetches urls[2] from the bundled
        // resources. The server must therefore listen on the port that URL names.
        host.serve(8731, exchange -> AndroidHost.respond(exchange, 200, "audio/mpeg", new byte[5000]));
        AudioplayerActivity activity = launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        track(activity, 2).performClick();
        // With track 3 selected, menu item 2 caches it through the cache service.
        shadowOf(activity).clickMenuItem(2);
        host.await(() -> service.isCached(urls[2]));
        File file = new File(service.getItemPath(urls[2]));
        // The file lands directly in the cache directory and holds all 5000 bytes that were
        // served.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(5000, file.length());

        // The cached path is made playable, not the URL, so the next tap succeeds only if the
        // player opens the cached file.
        playable(file.getPath());
        track(activity, 2).performClick();
        host.await(() -> nowPlaying(activity).equals("Track 3"));

        // Menu item 3 deletes the cached file.
        shadowOf(activity).clickMenuItem(3);
        host.await(() -> !file.exists());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void columnsFitTheScreenOnlyWhenItIsLarge() {
        // At 1200 px on a large screen the count becomes 3 instead of the 2 passed in. On a normal
        // screen it stays at 2.
        assertEquals(3, spanCountIn(1200));
        RuntimeEnvironment.setQualifiers("normal");
        assertEquals(2, spanCountIn(1200));
    }

    private int spanCountIn(int width) {
        RecyclerView view = new RecyclerView(host.app);
        // The view is laid out at the given width before the manager reads it.
        view.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host.app, 2);
        view.setLayoutManager(manager);
        // Called by hand because this view is never attached to a window, yet the span count is
        // read right after.
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void mediaButtonReachesTheReceiver() {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The receiver must be registered for media button broadcasts. Sending one then checks
        // that it is handled without throwing.
        assertTrue(shadowOf(host.app).getReceiversForIntent(button).stream().anyMatch(r -> r instanceof AudioIntentReceiver));
        host.app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
