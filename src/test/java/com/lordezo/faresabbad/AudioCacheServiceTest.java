/*
 * Exercises the audio cache service end to end under Robolectric: downloads from a local HTTP
 * server, saving and loading the map, switching caches, cancelling the helper services, and
 * eviction past capacity. setUp builds a fresh host and starts a server whose reply depends on the
 * path suffix. It then switches to the cache named cache and waits for the error broadcast that
 * the switch answers with, so every test starts from that state. Tests drive the service either
 * with start intents or with direct calls, and check results through recorded broadcasts, the
 * in-memory map and files on disk.
 */
package com.lordezo.faresabbad;

import static com.lordezo.faresabbad.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BasicCancelToken;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix of the downloader's action and broadcast names. Tests join it with a tail such as
     * broadcast.PROGRESS.
     */
    private static final String FD = "com.lordezo.faresabbad.FileDownloader.";
    private static final String PACKAGE = "com.lordezo.faresabbad.";
    /**
     * Payload served for .mp3 and .slow paths and written into cached files. Its length of 200000
     * is checked as the download's total.
     */
    private final byte[] audio = new byte[200000];
    /**
     * Holds the .slow reply after its first 1000 bytes until a test counts the latch down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AndroidHost host;
    /**
     * The cache service instance the host created. Tests call it directly as well as through start
     * intents.
     */
    private AudioCacheService service;
    /**
     * The server root URL, ending in a slash, so each test URL is base followed by a file name.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        base = host.serve(0, exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Announces the full 200000-byte length but sends and flushes only the first 1000
            // bytes. The client therefore sees a download in progress that can be cancelled before
            // the rest arrives.
            if (path.endsWith(".slow")) {
                exchange.sendResponseHeaders(200, audio.length);
                exchange.getResponseBody().write(audio, 0, 1000);
                exchange.getResponseBody().flush();
                try {
                    release.await();
                    exchange.getResponseBody().write(audio, 1000, audio.length - 1000);
                } catch (Exception ex) {
                    // the client went away
                }
                // The exchange is closed even when the rest was never written, which ends the
                // reply either way.
                exchange.close();
            } else if (path.endsWith(".html")) {
                // An HTML reply, which the service is expected to refuse because of its content
                // type.
                AndroidHost.respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes());
            } else if (path.endsWith(".mp3")) {
                AndroidHost.respond(exchange, 200, "audio/mpeg", audio);
            } else {
                // Every other path gets a 404, which tests use to check how HTTP errors are
                // reported.
                AndroidHost.respond(exchange, 404, "text/plain", "missing".getBytes());
            }
        });
        // Recording starts before the switch, so the error broadcast it causes cannot be missed.
        List<Intent> seen = host.record(AUDIO_CACHE_ERROR_BROADCAST);
        service.switchCache("cache", false);
        host.awaitBroadcast(seen, AUDIO_CACHE_ERROR_BROADCAST);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent command(String action, String from) {
        // An explicit intent to the cache service carrying the source URL, the form every cache
        // command in these tests takes.
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
    }

    /** A file of the cache folder, set in the service's map as cached and pinned. */
    private File cachedFile(String url) throws Exception {
        // The file is named after the URL's hashCode, which may be negative, so the name can begin
        // with a minus sign.
        File file = new File(service.getCacheDirectory(), url.hashCode() + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        // The path and the cached flag go straight into the service's map. Pinning goes through
        // setItemPinned, which the eviction test relies on to keep a file.
        service.cacheMap.setPath(url, file.getPath());
        service.cacheMap.setCached(url, true);
        service.setItemPinned(url, true);
        return file;
    }

    /** Saves a map holding the URL with the status under the name. */
    private void saveMap(String name, String url, CacheItem.Status status) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(url, status);
        // Uses a fresh token that no one cancels, so the save always runs to completion.
        map.save(host.app, name, new BasicCancelToken());
    }

    @Test
    public void downloadFetchesPinsAndSavesTheMap() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_DOWNLOADING_BROADCAST, AUDIO_CACHE_DOWNLOADED_BROADCAST,
                AUDIO_CACHE_SAVED_BROADCAST, FD + "broadcast.PROGRESS");
        String url = base + "a.mp3";
        // start delivers the command at once. The download itself runs in the background.
        host.start(command(AUDIO_CACHE_DOWNLOAD_ACTION, url));
        // The saved broadcast is the only one awaited. The others are only looked up afterwards,
        // so the test expects them to have arrived by then.
        host.awaitBroadcast(seen, AUDIO_CACHE_SAVED_BROADCAST);

        assertNotNull(AndroidHost.find(seen, AUDIO_CACHE_DOWNLOADING_BROADCAST));
        // The progress broadcast must report the full 200000-byte length as its total.
        assertEquals(audio.length, AndroidHost.find(seen, FD + "broadcast.PROGRESS")
                .getLongExtra(PACKAGE + "extra.TOTAL_BYTES", 0));
        String path = AndroidHost.find(seen, AUDIO_CACHE_DOWNLOADED_BROADCAST).getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA);
        CacheItem item = service.getItem(url);
        // A finished download must leave the item both cached and pinned, at the path that was
        // broadcast.
        assertTrue(item.cached && item.pinned);
        assertEquals(path, item.path);
        // The file at the reported path must hold exactly the bytes that were served.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap saved = new AudioCacheMap();
        // A separate AudioCacheMap loaded from disk shows that the save reached the file, not just
        // memory.
        saved.load(host.app, "cache", new BasicCancelToken());
        assertEquals(path, saved.getPath(url));
        // The service must leave foreground mode once the download work is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileAnswersAtOnce() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST);
        String url = base + "b.mp3";
        File file = cachedFile(url);
        // Called directly rather than through start, so the queue stays empty unless the service
        // itself starts something.
        service.onStartCommand(command(AUDIO_CACHE_DOWNLOAD_ACTION, url), 0, 1);

        assertEquals(file.getPath(), host.awaitBroadcast(seen, AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST)
                .getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA));
        // Nothing was queued and no notification was posted, so an item that is already cached
        // triggers no download.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedOrCancelledDownloadsLeaveNoFile() throws Exception {
        // Covers three failures in turn: a refused content type, an HTTP error, and a cancel in
        // the middle of a download.
        List<Intent> seen = host.record(AUDIO_CACHE_ERROR_BROADCAST, FD + "broadcast.DOWNLOADING", FD + "broadcast.CANCELLED");
        host.start(command(AUDIO_CACHE_DOWNLOAD_ACTION, base + "page.html"));
        // The error message must name the content type that was refused.
        assertTrue(host.awaitBroadcast(seen, AUDIO_CACHE_ERROR_BROADCAST).getStringExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.html").status);

        // Cleared so the next wait cannot match the earlier error broadcast, since find returns
        // the first match.
        seen.clear();
        // gone.mp4 matches no server branch and so gets a 404. The message must contain that
        // status code.
        host.start(command(AUDIO_CACHE_DOWNLOAD_ACTION, base + "gone.mp4"));
        assertTrue(host.awaitBroadcast(seen, AUDIO_CACHE_ERROR_BROADCAST).getStringExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA).contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "gone.mp4").status);

        String url = base + "track.slow";
        host.start(command(AUDIO_CACHE_DOWNLOAD_ACTION, url));
        // Waits until the download is under way, which the .slow reply holds at 1000 bytes.
        host.awaitBroadcast(seen, FD + "broadcast.DOWNLOADING");
        // The cancel is sent before the server is released, so the rest of the body cannot
        // complete the file first.
        host.start(new Intent(FD + "action.CANCEL", null, host.app, FileDownloader.class));
        release.countDown();
        host.awaitBroadcast(seen, FD + "broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        // Neither the item's file nor a .part file next to it may remain after the cancel.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
        // A cancelled download must also end foreground mode.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesOnlyACachedFile() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_DELETED_BROADCAST);
        String url = base + "c.mp3";
        File file = cachedFile(url);
        // Deletion goes through a start intent, and the deleted broadcast marks its end.
        host.start(command(AUDIO_CACHE_DELETE_ACTION, url));
        host.awaitBroadcast(seen, AUDIO_CACHE_DELETED_BROADCAST);
        assertFalse(file.exists());
        // After a delete the item stays in the map, unpinned and READY again.
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        File kept = cachedFile(base + "d.mp3");
        // An item whose map entry says it is not cached is refused even though its file exists. An
        // empty URL is refused too, and neither call deletes anything.
        service.cacheMap.setCached(base + "d.mp3", false);
        assertFalse(service.deleteItem(base + "d.mp3"));
        assertFalse(service.deleteItem(""));
        assertTrue(kept.exists());
    }

    @Test
    public void saveOnlyIfChangedAndSwitchKeepsNewStatuses() throws Exception {
        // Saves with a change landing part way through, then checks that the only-if-changed flag
        // skips a save when nothing is pending, and that switching keeps statuses set after the
        // switch began.
        List<Intent> seen = host.record(AUDIO_CACHE_SAVED_BROADCAST, AUDIO_CACHE_LOADED_BROADCAST, AUDIO_CACHE_ERROR_BROADCAST);
        service.setItemStatus(base + "e.mp3", CacheItem.Status.QUEUED);
        // A full save, started through the cache service.
        host.start(new Intent(AUDIO_CACHE_SAVE_CACHE_ACTION, null, host.app, AudioCacheService.class));
        // A 5 ms pause so that the save is likely to have begun before the next change.
        Thread.sleep(5);
        service.setItemStatus(base + "d.mp3", CacheItem.Status.QUEUED); // a change while the save runs
        host.awaitBroadcast(seen, AUDIO_CACHE_SAVED_BROADCAST);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "cache", new BasicCancelToken());
        // Only e.mp3 is checked, because d.mp3 may or may not have made it into this save.
        assertEquals(CacheItem.Status.QUEUED, saved.getItem(base + "e.mp3").status);

        Intent onlyIfChanged = new Intent(AUDIO_CACHE_SAVE_CACHE_ACTION, null, host.app, AudioCacheService.class)
                .putExtra(AUDIO_CACHE_ONLY_IF_CHANGED_EXTRA, true);
        seen.clear();
        // The change made during the first save leaves work pending, so this only-if-changed
        // request still queues a start. Once that save finishes, the same request queues nothing.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.awaitBroadcast(seen, AUDIO_CACHE_SAVED_BROADCAST);
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Switching to none is expected to end in an error broadcast.
        service.switchCache("none", false);
        host.awaitBroadcast(seen, AUDIO_CACHE_ERROR_BROADCAST);

        saveMap("saved", base + "f.mp3", CacheItem.Status.ERROR);
        saveMap("saved2", base + "g.mp3", CacheItem.Status.ERROR);
        // The status set just after the switch must survive the load, while f.mp3 takes the ERROR
        // status it was saved with.
        service.switchCache("saved", false);
        service.setItemStatus(base + "g.mp3", CacheItem.Status.DOWNLOADING);
        host.awaitBroadcast(seen, AUDIO_CACHE_LOADED_BROADCAST);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "f.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(base + "g.mp3").status);
    }

    @Test
    public void loadAskedForDuringASaveWaitsForIt() throws Exception {
        // A switch asked for while a save runs must not begin loading at once. The load follows
        // the save, and both broadcasts arrive.
        List<Intent> seen = host.record(AUDIO_CACHE_SAVED_BROADCAST, AUDIO_CACHE_LOADED_BROADCAST);
        saveMap("saved", base + "h.mp3", CacheItem.Status.ERROR);
        host.start(new Intent(AUDIO_CACHE_SAVE_CACHE_ACTION, null, host.app, AudioCacheService.class));
        service.switchCache("saved", false);
        // Nothing is queued yet: the load waits until the save is done.
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.awaitBroadcast(seen, AUDIO_CACHE_LOADED_BROADCAST);
        assertNotNull(AndroidHost.find(seen, AUDIO_CACHE_SAVED_BROADCAST));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "h.mp3").status);
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFile() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_LOADED_BROADCAST);
        saveMap("other", base + "i.mp3", CacheItem.Status.ERROR);
        service.setItemStatus(base + "j.mp3", CacheItem.Status.QUEUED);
        // Merge and delete loads the other file into the current map, keeps j.mp3 that only the
        // current map holds, and removes the other file.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, "other")
                .putExtra(AUDIO_CACHE_MERGE_AND_DELETE_EXTRA, true));
        host.awaitBroadcast(seen, AUDIO_CACHE_LOADED_BROADCAST);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "i.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(base + "j.mp3").status);
        // The file's removal is awaited separately, since it may finish after the loaded
        // broadcast.
        host.await(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_DOWNLOADED_BROADCAST);
        String url = base + "k.mp3";
        // The downloaded broadcast is sent by hand and names another cache file. The service must
        // record the result in that file and leave its own map without the URL.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(FD + "broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", "other")
                .putExtra(AUDIO_CACHE_FROM_URI_EXTRA, url)
                .putExtra(AUDIO_CACHE_TO_PATH_EXTRA, "/music/k.mp3"));
        host.awaitBroadcast(seen, AUDIO_CACHE_DOWNLOADED_BROADCAST);

        AudioCacheMap other = new AudioCacheMap();
        other.load(host.app, "other", new BasicCancelToken());
        assertTrue(other.isCached(url));
        assertEquals("/music/k.mp3", other.getPath(url));
        assertFalse(service.containsItem(url));
    }

    /** Asks the service to cancel; it stops itself, and Android destroys it. */
    private void cancel(String service) throws Exception {
        // The service class is found from its bare name, and the cancel action is that name
        // followed by .action.CANCEL. destroy then stands for Android ending the stopped service,
        // and throws if no instance of it was live.
        Class<?> type = Class.forName(PACKAGE + service);
        host.start(new Intent(PACKAGE + service + ".action.CANCEL", null, host.app, type));
        host.destroy(type);
    }

    /** Once the service reads the pipe, cancels it, then hands it the saved map. */
    private void cancelWhileReading(File pipe, String service, byte[] map) throws Exception {
        // Opening the write end blocks until the service opens the pipe to read, so the cancel is
        // sent while the service is inside its read. Writing the map afterwards lets that read
        // return.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            cancel(service);
            out.write(map);
        }
    }

    /** Once the service has filled the pipe and waits, cancels it, then drains the pipe. */
    private void cancelWhileWriting(File pipe, String service) throws Exception {
        // Opening the read end blocks until the service opens the pipe to write.
        try (FileInputStream in = new FileInputStream(pipe)) {
            // Polls every 20 ms until available() reads the same twice in a row, which is taken to
            // mean the pipe is full and the writer is blocked. filled starts at -1 so that at
            // least two readings are taken.
            for (int filled = -1; filled != in.available(); Thread.sleep(20))
                filled = in.available();
            cancel(service);
            // Draining unblocks the writer so that it can notice the cancel and finish.
            while (in.read(new byte[4096]) >= 0) {
                // drain what the service writes
            }
        }
    }

    /**
     * A start intent telling the updater to mark n.mp3 as downloaded, at a fixed path, in the
     * named cache file.
     */
    private Intent setDownloaded(String name) {
        return new Intent(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", name)
                .putExtra(PACKAGE + "extra.KEY", base + "n.mp3").putExtra(PACKAGE + "extra.PATH", "/music/n.mp3");
    }

    @Test
    public void cancelledSaverLoaderAndUpdaterLeaveTheFiles() throws Exception {
        List<Intent> seen = host.record(PACKAGE + "AudioCacheSaver.broadcast.CANCELLED",
                PACKAGE + "AudioCacheLoader.broadcast.CANCELLED", PACKAGE + "AudioCacheUpdater.broadcast.CANCELLED");
        // A valid saved map supplies the original bytes that every cancelled writer must leave
        // untouched.
        saveMap("cache", base + "l.mp3", CacheItem.Status.ERROR);
        byte[] original = Files.readAllBytes(host.app.getFileStreamPath("cache").toPath());

        // The saver writes through cache.tmp, so making that name a pipe lets the test hold the
        // saver in the middle of writing.
        File saving = host.pipe("cache.tmp");
        for (int i = 0; i < 1000; i++) // more than a pipe holds, so the saver waits for the test
            service.setItemStatus(base + new String(new char[200]).replace('\0', 'm') + i, CacheItem.Status.QUEUED);
        host.start(new Intent(AUDIO_CACHE_SAVE_CACHE_ACTION, null, host.app, AudioCacheService.class));
        cancelWhileWriting(saving, "AudioCacheSaver");
        host.awaitBroadcast(seen, "AudioCacheSaver.broadcast.CANCELLED");
        // The cancelled save must leave the real file exactly as it was, byte for byte.
        assertArrayEquals(original, Files.readAllBytes(host.app.getFileStreamPath("cache").toPath()));

        File loading = host.pipe("loading");
        // The loader reads the named file, which here is a pipe, so the test can hold it in the
        // middle of reading.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, "loading"));
        cancelWhileReading(loading, "AudioCacheLoader", original);
        host.awaitBroadcast(seen, "AudioCacheLoader.broadcast.CANCELLED");
        // A cancelled load must not register a cache under that name.
        assertNull(getCache("loading"));

        File updating = host.pipe("updating");
        host.start(setDownloaded("updating"));
        cancelWhileReading(updating, "AudioCacheUpdater", original);
        host.awaitBroadcast(seen, "AudioCacheUpdater.broadcast.CANCELLED");
        // The cancelled update must not replace the pipe with a regular file.
        assertFalse(Files.isRegularFile(updating.toPath()));

        seen.clear();
        // The current map, which now holds the 1000 long keys, is saved as big, so the updater's
        // rewrite through big.tmp fills the pipe.
        service.cacheMap.save(host.app, "big", new BasicCancelToken());
        byte[] big = Files.readAllBytes(host.app.getFileStreamPath("big").toPath());
        File writing = host.pipe("big.tmp");
        host.start(setDownloaded("big"));
        cancelWhileWriting(writing, "AudioCacheUpdater");
        host.awaitBroadcast(seen, "AudioCacheUpdater.broadcast.CANCELLED");
        // The cancelled rewrite must leave big unchanged.
        assertArrayEquals(big, Files.readAllBytes(host.app.getFileStreamPath("big").toPath()));
    }

    @Test
    public void pastCapacityTheOldestUnpinnedFileGoes() throws Exception {
        List<Intent> seen = host.record(AUDIO_CACHE_DELETED_BROADCAST);
        File pinned = cachedFile(base + "pinned.mp3");
        // oldest.mp3 is cached but unpinned, which makes it the only file that eviction may
        // remove.
        File oldest = cachedFile(base + "oldest.mp3");
        service.setItemPinned(base + "oldest.mp3", false);
        // Adding two fewer items than defaultCapacity, plus the two cached items, brings the map
        // exactly to capacity with nothing evicted yet. For a capacity of 10, that is 8 added plus
        // 2 cached, giving 10.
        for (int i = 0; i < defaultCapacity() - 2; i++)
            service.setItemPriority(base + i + ".mp3", i);
        assertTrue(service.containsItem(base + "oldest.mp3"));

        // One more item passes capacity. The unpinned cached entry and its file go, while the
        // pinned one stays.
        service.setItemPriority(base + "newest.mp3", 0);
        assertEquals(base + "oldest.mp3", host.awaitBroadcast(seen, AUDIO_CACHE_DELETED_BROADCAST)
                .getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA));
        assertFalse(oldest.exists());
        assertFalse(service.containsItem(base + "oldest.mp3"));
        assertTrue(pinned.exists() && service.containsItem(base + "pinned.mp3"));
    }
}
