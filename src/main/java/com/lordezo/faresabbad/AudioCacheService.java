/*
 * Runs an Android service that owns the current audio cache map, downloads audio files into it,
 * and saves and loads that map through helper services, reporting outcomes as local broadcasts.
 * Callers either bind, getting a binder around the service, or send start intents whose action
 * picks save, load, download or delete. Downloads, saves and loads run in other services; their
 * broadcasts reach the four inner receivers registered in onCreate, which turn them into map
 * status changes, counter updates and this service's own broadcasts. Status changes on the current
 * map stamp lastAccessTime, and whenever activeDownloads falls to zero a changed map is saved and
 * the foreground notification is dropped. Maps are shared by name through a static registry, and a
 * load asked for while a save runs waits in queuedFileName until the saver replies.
 */
package com.lordezo.faresabbad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheProvider;
import unnamed.FileDeleteTask;
import unnamed.ServiceBinder;
import unnamed.StorageState;

public class AudioCacheService extends Service implements AudioCacheProvider {

	/**
	 * Used both for the channel created in onCreate and for the notification builder, so the
	 * download notification is posted to that channel.
	 */
	public static final String AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Capacity given to each AudioCacheMap this service builds: in the field initializer, in
	 * onCreate and in switchCache.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	// operation callbacks
	public static final String AUDIO_CACHE_SAVED_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.SAVED";
	public static final String AUDIO_CACHE_CANCELLED_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.CANCELLED";
	public static final String AUDIO_CACHE_ERROR_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.ERROR";
	public static final String AUDIO_CACHE_LOADED_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.LOADED";
	private static final String AUDIO_CACHE_STATUS_CHANGE_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.STATUS_CHANGE";
	// download callbacks
	public static final String AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String AUDIO_CACHE_DOWNLOADED_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.DOWNLOADED";
	public static final String AUDIO_CACHE_DOWNLOADING_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.DOWNLOADING";
	public static final String AUDIO_CACHE_DELETED_BROADCAST = "com.lordezo.faresabbad.AudioCache.broadcast.DELETED";
	// broadcast extras
	public static final String AUDIO_CACHE_STATUS_EXTRA = "com.lordezo.faresabbad.extra.STATUS";
	public static final String AUDIO_CACHE_FROM_URI_EXTRA = "com.lordezo.faresabbad.extra.FROM_URI";
	public static final String AUDIO_CACHE_TO_PATH_EXTRA = "com.lordezo.faresabbad.extra.TO_PATH";
	public static final String AUDIO_CACHE_ERROR_MESSAGE_EXTRA = "com.lordezo.faresabbad.extra.ERROR_MESSAGE";
	public static final String AUDIO_CACHE_FILENAME_BROADCAST_EXTRA = "com.lordezo.faresabbad.extra.FILENAME";
	/**
	 * The loader receiver checks this flag: when it is set, a loaded cache file is merged into the
	 * current map and then deleted, instead of being made current.
	 */
	public static final String AUDIO_CACHE_MERGE_AND_DELETE_EXTRA = "com.lordezo.faresabbad.extra.MERGE_AND_DELETE";
	private static final String AUDIO_CACHE_FILE_EXTRA = "com.lordezo.faresabbad.extra.FILE";
	private static final String AUDIO_CACHE_FILENAME_EXTRA = "com.lordezo.faresabbad.extra.AUDIO_CACHE_FILENAME";

	// service actions
	public static final String AUDIO_CACHE_START_ACTION = "com.lordezo.faresabbad.AudioCache.action.START";
	public static final String AUDIO_CACHE_SAVE_CACHE_ACTION = "com.lordezo.faresabbad.AudioCache.action.SAVE_CACHE";
	public static final String AUDIO_CACHE_ONLY_IF_CHANGED_EXTRA = "com.lordezo.faresabbad.extra.ONLY_IF_CHANGED";
	public static final String AUDIO_CACHE_LOAD_CACHE_ACTION = "com.lordezo.faresabbad.AudioCache.action.LOAD_CACHE";
	public static final String AUDIO_CACHE_DOWNLOAD_ACTION = "com.lordezo.faresabbad.AudioCache.action.DOWNLOAD";
	public static final String AUDIO_CACHE_DELETE_ACTION = "com.lordezo.faresabbad.AudioCache.action.DELETE";
	public static final String AUDIO_CACHE_SET_ITEM_ACTION = "com.lordezo.faresabbad.AudioCache.action.SET_ITEM";
	public static final String AUDIO_CACHE_OVERWRITE_EXTRA = "com.lordezo.faresabbad.extra.OVERWRITE";
	public static final String AUDIO_CACHE_AUTOPLAY_EXTRA = "com.lordezo.faresabbad.extra.AUTOPLAY";
	public static final String AUDIO_CACHE_AUTOPLAY_INTENT_EXTRA = "com.lordezo.faresabbad.extra.AUTOPLAY_INTENT";

	/**
	 * Registry of cache maps by file name, static and so shared by all instances in the process;
	 * it is created lazily by the first registerCache call, so getCache and clearCache treat null
	 * as empty.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing it, since
	 * ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cache) {
		if (cacheName == null || cacheName.length() <= 0) return;

		if (caches == null)
			caches = new ConcurrentHashMap<String, AudioCacheMap>();

		if (cache != null)
			caches.put(cacheName, cache);
		else
			caches.remove(cacheName);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name; switchCache and mergeAndDelete use that null to decide whether a
	 * map exists.
	 */
	public static AudioCacheMap getCache(String cacheName) {
		AudioCacheMap result = null;

		if (cacheName != null && cacheName.length() > 0 && caches != null)
			result = caches.get(cacheName);

		return result;
	}

	private static void clearCache(String cacheName) {
		if (cacheName != null && cacheName.length() > 0 && caches != null)
			caches.remove(cacheName);
	}

	/**
	 * Stores true under notfound_ plus the cache name in the private preferences file
	 * AudioCacheService; for a name main the key is notfound_main. apply updates the in-memory
	 * copy at once and writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor settings = pref.edit();
				if (settings != null) {
					settings.putBoolean("notfound_" + cacheName, true);
					settings.apply();
				}
			}
		}
	}

	/**
	 * Set in onCreate. Every notify method and all four receivers go through it, so these
	 * broadcasts stay inside the app's process.
	 */
	LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	/**
	 * URLs whose downloads this service is tracking. It is set back to null whenever it empties,
	 * so each reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads holding the foreground notification. It is raised by startForegroundNotification
	 * and by a DOWNLOADING event for an untracked URL, and lowered by the end events. It is
	 * clamped at zero, and reaching zero saves a changed map and leaves the foreground state.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file a save is running for, or empty when none. While it is non-empty,
	 * startLoader queues loads, and the saver receiver ignores events for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file a load is running for, or empty. A second load of the same name is
	 * not started while it is set.
	 */
	private String loadingFileName;
	/**
	 * Time of the last status change or adopted load, compared with lastSavedTime to decide
	 * whether a save is needed.
	 */
	private long lastAccessTime;
	private long lastSavedTime;
	/**
	 * Start time of the running save. It is copied into lastSavedTime only when that save reports
	 * SAVED.
	 */
	private long savingTime;
	/**
	 * Name of the file the current map belongs to, empty until switchCache runs. download puts it
	 * into each download intent, and the downloader receiver compares the same extra against it.
	 */
	String currentFileName = "";

	/**
	 * The load waiting for the running save to end. A later request overwrites it, so only the
	 * newest name is kept.
	 */
	private String queuedFileName = "";

	/**
	 * Each call raises activeDownloads once and posts the foreground notification again under the
	 * same id, so several downloads share one notification; the matching decrements happen in the
	 * receivers' end events.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Skips a null cache and a second save of the name already saving. The map is registered under
	 * cacheName so it can be found through getCache by the name put in the intent. savingTime is
	 * stamped before the saver starts, so SAVED can later move lastSavedTime back to it.
	 */
	private void startSaver(String cacheName, AudioCacheMap cache) {
		if (cacheName != null && cacheName.length() > 0) {
			if (cache != null && !cacheName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCache(cacheName, cache);
				intent.putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, cacheName);
				savingFileName = cacheName;
				savingTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * A repeat load of the name already loading is ignored. A load asked for during a save waits in
	 * queuedFileName. Starting the queued name consumes the queue.
	 */
	private void startLoader(String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			// An empty savingFileName means no save runs; onCreate, onDestroy and every end event
			// in the saver receiver set it back to empty.
			if (savingFileName != null && savingFileName.length() > 0)
				queuedFileName = cacheName;
			else if (!cacheName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, cacheName);
				loadingFileName = cacheName;
				startService(intent);
				// Starting the queued name directly also consumes the queue, so the saver receiver
				// does not start the same load a second time.
				if (cacheName.equals(queuedFileName))
					queuedFileName = "";
			}
		}
	}

	/**
	 * Saves under currentFileName only when a status change or load came after the start of the
	 * last successful save; an empty currentFileName makes startSaver do nothing.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	final void saveCache(String cacheName) {
		startSaver(cacheName, cacheMap);
	}

	final void loadCache(String cacheName) {
		startLoader(cacheName);
	}

	/**
	 * With no map registered under cacheName, a fresh empty map is installed and registered, and a
	 * load is started for it. Otherwise the registered map takes over both listeners and, when
	 * isMerge is set and it is a different object, gets mergeAndClear with the outgoing map before
	 * it becomes current. The fresh-map path replaces the outgoing map without merging, whatever
	 * isMerge says.
	 */
	final void switchCache(String cacheName, boolean isMerge) {
		AudioCacheMap newCache = getCache(cacheName);

		if (newCache == null) {
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
			cacheMap.statusListener = statusCallback;

			registerCache(cacheName, cacheMap);
			loadCache(cacheName);
		} else {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusCallback;
			if (isMerge && cacheMap != null && newCache != cacheMap)
				newCache.mergeAndClear(cacheMap);

			cacheMap = newCache;
		}

		// Set on both paths, so the later LOADED event for this name matches currentFileName, and
		// the loader receiver calls switchCache again to take whatever map is then registered
		// under it.
		currentFileName = cacheName;
	}

	/**
	 * Each notify method builds a new intent with the DEFAULT category; a receiver's filter must
	 * list every category of an intent, so listeners have to include DEFAULT. Download events
	 * carry the source URL and the target path.
	 */
	private void notifyDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
		intent.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, to);
		broadcaster.sendBroadcast(intent);
	}

	final void notifyDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
		intent.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, to);
		broadcaster.sendBroadcast(intent);
	}

	private void notifyAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
		intent.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, to);
		broadcaster.sendBroadcast(intent);
	}

	final void notifyDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_DELETED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
		intent.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, to);
		broadcaster.sendBroadcast(intent);
	}

	final void notifyCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_CANCELLED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, file);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The message goes under the message extra and the URL or file under the FILE extra.
	 * notifyError sends an empty FILE and no message, so listeners cannot tell which file failed.
	 */
	final void notifyErrorWithMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA, message);
		intent.putExtra(AUDIO_CACHE_FILE_EXTRA, file);
		broadcaster.sendBroadcast(intent);
	}

	final void notifyError() {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FILE_EXTRA, "");
		broadcaster.sendBroadcast(intent);
	}

	final void notifyLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, file);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Example: a status change at 2000 ms with lastSavedTime 1500 gives true; once a save started
	 * at 2500 reports SAVED, lastSavedTime becomes 2500, and this stays false until the next
	 * change.
	 */
	private boolean isChangedSinceSave() { return lastAccessTime > lastSavedTime; }

	/**
	 * A URL counts as tracked after download() started it or a DOWNLOADING event named it, until
	 * an end event removes it. A null URL or a null set gives false.
	 */
	final boolean isDownloading(String from) {
		return (pendingDownloads != null && from != null) && pendingDownloads.contains(from);
	}

	/**
	 * One builder is created lazily and reused, so text and progress set for one download stay on
	 * it until the next call replaces them; download resets the text to empty before each start.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * The set ignores duplicates, so tracking a URL twice still needs only one removal; callers
	 * keep activeDownloads in step themselves.
	 */
	private void trackDownload(String from) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(from);
	}

	/**
	 * onDestroy sets cacheMap to null. With no map, the getters return CacheItem.empty(), false or
	 * an empty string, and the setters do nothing.
	 */
	public final CacheItem getItem(String from) {
		CacheItem result;

		if (cacheMap != null)
			result = cacheMap.getItem(from);
		else
			result = CacheItem.empty();

		return result;
	}

	public final boolean containsItem(String from) {
		boolean result = false;

		if (cacheMap != null)
			result = cacheMap.contains(from);

		return result;
	}

	public final boolean isCached(String from) {
		boolean result = false;

		if (cacheMap != null)
			result = cacheMap.isCached(from);

		return result;
	}

	public final String getItemPath(String from) {
		String result = "";

		if (cacheMap != null)
			result  = cacheMap.getPath(from);

		return result;
	}

	public final String getItemFileName(String from) {
		String result = "";

		if (cacheMap != null)
			result  = cacheMap.getFileName(from);

		return result;
	}

	public final void setItemPinned(String from, boolean isPinned) {
		if (cacheMap != null)
			cacheMap.setPinned(from, isPinned);
	}

	public final void setItemStatus(String from, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(from, status);
	}

	public final void setItemPriority(String from, int priority) {
		if (cacheMap != null)
			cacheMap.setPriority(from, priority);
	}

	public final void setItemPriorityAndStatus(String from, int priority, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setPriorityAndStatus(from, priority, status);
	}

	public final String getCacheDirectory() {
		String result = "";
		if (cacheMap != null)
			result = cacheMap.getDirectory();
		return result;
	}

	/**
	 * Plain download: no overwrite, no autoplay, no callback intent.
	 */
	public final boolean requestDownload(String from) { return download(from, false, false, null); }
	/**
	 * Returns true when the URL is already tracked, when it is cached and its file exists, or when
	 * a new download was started. Returns false for a null map, a null or empty URL, or storage
	 * that is not ready. Example: requestDownload(u) for a cached u whose file was removed from
	 * disk skips the shortcut, marks u QUEUED and starts a new download under a new file name.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent intent) {
		if (isDownloading(from))
			return true;

		boolean result = false;
		if (cacheMap != null) {
			if (from != null && from.length() > 0) {
				// overwrite only turns off this shortcut; a cached entry whose file is missing
				// also falls through to a new download.
				if (!overwrite && cacheMap.isCached(from)) {
					String path = cacheMap.getPath(from);
					File file = new File(path);
					if (file.exists()) {
						cacheMap.setStatus(from, CacheItem.Status.READY);
						notifyAlreadyInCache(from, path);
						result = true;
					}
				}

				if (!result) {
					if (StorageState.isReady()) {
						cacheMap.setStatus(from, CacheItem.Status.QUEUED);

						// The directory is created before the downloader starts so that the target
						// path has a parent. mkdirs returns false when the directory already
						// exists, and that result is ignored.
						File dir = new File(cacheMap.getDirectory());
						dir.mkdirs();

						// A new file name is made and stored for each download, so getPath below
						// returns the path for this attempt.
						String name = cacheMap.createFileName(from);
						cacheMap.setFileName(from, name);

						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra(AUDIO_CACHE_FROM_URI_EXTRA, from);
						downloadIntent.putExtra(AUDIO_CACHE_TO_PATH_EXTRA, cacheMap.getPath(from));
						downloadIntent.putExtra("com.lordezo.faresabbad.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, autoplay);
						// The downloader receiver reads this same extra from downloader broadcasts
						// to tell events for this map from those it must pass on to the updater.
						downloadIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
						downloadIntent.putExtra("com.lordezo.faresabbad.extra.TIMESTAMP", System.currentTimeMillis());
						if (intent != null)
							downloadIntent.putExtra(AUDIO_CACHE_AUTOPLAY_INTENT_EXTRA, intent);
						downloadIntent.putExtra(AUDIO_CACHE_OVERWRITE_EXTRA, false);
						ArrayList<String> blacklist = new ArrayList<>();
						blacklist.add("text/html");
						downloadIntent.putStringArrayListExtra("com.lordezo.faresabbad.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

						// The counter and notification are set up before the downloader starts.
						// trackDownload runs while this main-thread call is still going, so the
						// DOWNLOADING broadcast for this URL finds it tracked and does not raise
						// activeDownloads again.
						startForegroundNotification(getNotificationBuilder().setContentText("").build());
						startService(downloadIntent);

						trackDownload(from);

						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as a cached entry is found with storage ready, before any file is
	 * deleted; the outcome arrives later as a DELETED or error broadcast from the task callback. A
	 * missing file only unpins the entry and resets it to READY, with no broadcast. An empty path
	 * does nothing but still returns true.
	 */
	public final boolean deleteItem(final String from) {
		boolean result = false;
		if (cacheMap != null && from != null && from.length() > 0) {
			if (StorageState.isReady()) {
				if (cacheMap.isCached(from)) {
					final String path = cacheMap.getPath(from);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public void onComplete(boolean result) {
									// On success the entry stays in the map, unpinned and READY,
									// so it can be downloaded again.
									if (result) {
										cacheMap.setPinned(from, false);
										cacheMap.setStatus(from, CacheItem.Status.READY);
										notifyDeleted(from, path);
									} else
										notifyErrorWithMessage(from, getString(R.string.unable_to_delete_file, path));
								}
							});

							deleter.execute(path);
						} else {
							cacheMap.setPinned(from, false);
							cacheMap.setStatus(from, CacheItem.Status.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Given to each map this service builds or adopts, so deletions the map makes itself also
	 * produce DELETED or error broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String from, String path, boolean result) {
			if (result)
				notifyDeleted(from, path);
			else
				notifyErrorWithMessage(from, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Every status change on a map carrying this listener stamps lastAccessTime, which makes
	 * isChangedSinceSave true and so leads to the next save. The change is also broadcast, and
	 * passed on to callback when one is set.
	 */
	private AudioCacheProvider.StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String cacheName, CacheItem.Status status) {
			lastAccessTime = System.currentTimeMillis();
			notifyStatusChange(cacheName, status);
			if (callback != null)
				callback.onStatusChanged(cacheName, status);
		}
	};

	/**
	 * Declared after deleteCallback because field initializers run in text order, so the listener
	 * already exists when this map is built; statusListener is attached only in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

	/**
	 * Sent on an action that is private to this class; the status goes out as its enum name, such
	 * as DOWNLOADED.
	 */
	private void notifyStatusChange(String file, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(AUDIO_CACHE_STATUS_CHANGE_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AUDIO_CACHE_STATUS_EXTRA, status.name());
		intent.putExtra(AUDIO_CACHE_FILE_EXTRA, file);
		broadcaster.sendBroadcast(intent);
	}

	private AudioCacheProvider.StatusListener callback;

	/**
	 * Each bind gets a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Runs once per instance before any start or bind call, so the broadcaster, the channel, the
	 * map listener and the receivers exist before onStartCommand or a bound caller uses them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Create the notification channel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance keeps the download notification silent; the channel is also hidden on
			// the lock screen and shows no badge.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_SERVICE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map, or the shared EMPTY placeholder, so the listener is never
		// attached to that shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

		cacheMap.statusListener = statusCallback;

		// The null checks keep each receiver from being registered twice; onDestroy unregisters
		// each one and sets it back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(FileDownloaderReceiver.DOWNLOADED);
			filter.addAction(FileDownloaderReceiver.DOWNLOADING);
			filter.addAction(FileDownloaderReceiver.PROGRESS);
			filter.addAction(FileDownloaderReceiver.CANCELLED);
			filter.addAction(FileDownloaderReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.SAVED);
			filter.addAction(AudioCacheSaverReceiver.CANCELLED);
			filter.addAction(AudioCacheSaverReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, filter);
			// Starting empty means no save runs, which startLoader relies on.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.LOADED);
			filter.addAction(AudioCacheLoaderReceiver.FILE_NOT_FOUND);
			filter.addAction(AudioCacheLoaderReceiver.CANCELLED);
			filter.addAction(AudioCacheLoaderReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.SAVED);
			filter.addAction(AudioCacheUpdaterReceiver.CANCELLED);
			filter.addAction(AudioCacheUpdaterReceiver.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
	 * intent after killing it. A save or load intent without a cache name falls back to
	 * currentFileName; if both are empty, startSaver or startLoader skips it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(AUDIO_CACHE_START_ACTION)) {
			// nothing to do, the service is only started

		} else if (action.equals(AUDIO_CACHE_SAVE_CACHE_ACTION)) {
			String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
			if (cacheName == null || cacheName.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					cacheName = currentFileName;

			// With ONLY_IF_CHANGED set, nothing is saved unless a status change or load happened
			// after the start of the last successful save.
			boolean onlyIfChanged = intent.getBooleanExtra(AUDIO_CACHE_ONLY_IF_CHANGED_EXTRA, false);
			if (onlyIfChanged && !isChangedSinceSave())
				return START_NOT_STICKY;

			saveCache(cacheName);
			return START_NOT_STICKY;

		} else if (action.equals(AUDIO_CACHE_LOAD_CACHE_ACTION)) {
			String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
			if (cacheName == null || cacheName.length() == 0)
				if (currentFileName != null && currentFileName.length() > 0)
					cacheName = currentFileName;

			loadCache(cacheName);

		} else if (action.equals(AUDIO_CACHE_SET_ITEM_ACTION)) {
			// not handled here

		} else if (action.equals(AUDIO_CACHE_DOWNLOAD_ACTION)) {
			String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
			boolean overwrite = intent.getBooleanExtra(AUDIO_CACHE_OVERWRITE_EXTRA, false);
			boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT_EXTRA);
			// Download and delete reuse the bound methods, and their boolean results are dropped
			// here, so callers that start the service learn the outcome only from broadcasts.
			download(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(AUDIO_CACHE_DELETE_ACTION)) {
			String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
			deleteItem(from);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no late event touches the map. savingFileName is
		// cleared before saveIfChanged, so a save already running for the current file does not
		// block this final one. The save also has to start before cacheMap is set to null, because
		// startSaver skips a null map.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached because the map can stay reachable through the static registry
		// after this instance is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * had unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}


	/**
	 * Handles the downloader's broadcasts. An event is acted on when its cache name matches
	 * currentFileName or, for another cache file, when the current map holds the URL. The end
	 * events lower activeDownloads only for downloads that are tracked or belong to the current
	 * file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public static final String DOWNLOADED = "com.lordezo.faresabbad.FileDownloader.broadcast.DOWNLOADED";
		public static final String DOWNLOADING = "com.lordezo.faresabbad.FileDownloader.broadcast.DOWNLOADING";
		public static final String PROGRESS = "com.lordezo.faresabbad.FileDownloader.broadcast.PROGRESS";
		public static final String CANCELLED = "com.lordezo.faresabbad.FileDownloader.broadcast.CANCELLED";
		public static final String ERROR = "com.lordezo.faresabbad.FileDownloader.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
			// A null cache name never counts as current, so such events are handled only when the
			// map holds the URL.
			boolean isCurrentDownload = cacheName != null && cacheName.equals(currentFileName);

			if (DOWNLOADING.equals(action)) {
				String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentDownload || cacheMap.contains(from)) {
						String to = intent.getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA);
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
						// Tracking again lets a later DOWNLOADED, CANCELLED or ERROR lower the
						// counter even for downloads this service did not start, so such a
						// download raises it here.
						if (!isDownloading(from))
							++activeDownloads;
						trackDownload(from);
						notifyDownloading(from, to);
					}
				}
			} else if (DOWNLOADED.equals(action)) {
				String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentDownload || cacheMap.contains(from)) {
						String to = intent.getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA);
						// A download that is forwarded below for another cache file is announced
						// and autoplayed once, by the updater's SAVED.
						boolean forwarded = !isCurrentDownload && cacheName != null && !cacheName.isEmpty()
								&& to != null && !to.isEmpty();
						// A finished download is pinned and marked DOWNLOADED; through the status
						// listener this also stamps lastAccessTime, which marks the map for
						// saving.
						cacheMap.setPinned(from, true);
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, false);
						if (autoplay && !forwarded) {
							PendingIntent pending = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT_EXTRA);
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}

						// Read before the URL is removed from pendingDownloads below, because
						// removing it would make isDownloading false.
						final boolean canDecrement = isCurrentDownload || isDownloading(from);

						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (!forwarded)
							notifyDownloaded(from, to);

						if (canDecrement) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download for another cache file is recorded through the updater service
					if (!isCurrentDownload) {
						String to = intent.getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA);
						if (cacheName != null && !cacheName.isEmpty() &&
								from != null && !from.isEmpty() &&
								to != null && !to.isEmpty()) {
							// The updater gets all of the downloader's extras, plus the cache
							// name, URL and path under its own keys. This runs even when the
							// current map does not hold the URL. If the branch above already
							// removed a tracked URL, the updater's SAVED reply only broadcasts
							// DOWNLOADED and autoplays when asked.
							Intent updateIntent = new Intent("com.lordezo.faresabbad.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());

							updateIntent.putExtra(AUDIO_CACHE_FILENAME_EXTRA, cacheName);
							updateIntent.putExtra("com.lordezo.faresabbad.extra.KEY", from);
							updateIntent.putExtra("com.lordezo.faresabbad.extra.PATH", to);

							// Started as a foreground service, which lets it start on API 26+
							// while the app is in the background; a service started this way has
							// to call startForeground itself soon after.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if (PROGRESS.equals(action)) {
				String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentDownload || cacheMap.contains(from)) {
						// Byte counts default to 0 when missing; both are cast to int for
						// setProgress.
						long transferred = intent.getLongExtra("com.lordezo.faresabbad.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.lordezo.faresabbad.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra(AUDIO_CACHE_TO_PATH_EXTRA);
						// Example: /storage/x/cache/a1.mp3 becomes a1.mp3. A path with only
						// backslashes, such as c:\x\a1.mp3, is cut after the last backslash
						// instead.
						if (to == null)
							to = "";
						else {
							// keep only the file name
							int slashIndex = to.lastIndexOf('/');
							if (slashIndex < 0)
								slashIndex = to.lastIndexOf('\\');
							if (slashIndex >= 0)
								to = to.substring(slashIndex + 1);
						}

						NotificationCompat.Builder builder = getNotificationBuilder().setContentText(to).setProgress((int) total, (int) transferred, false);
						Notification notification = builder.build();
						// Posted under the foreground notification's id, so the progress updates
						// that notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if (CANCELLED.equals(action)) {
				String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentDownload || cacheMap.contains(from)) {
						// Cancelled and failed downloads stay in the map with that status; only
						// their tracking and their share of the counter are released.
						cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

						if (isCurrentDownload || isDownloading(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							// Clamped at zero because an event for the current file lowers the
							// count even for a download this service never counted.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if (ERROR.equals(action)) {
				String from = intent.getStringExtra(AUDIO_CACHE_FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentDownload || cacheMap.contains(from)) {

						cacheMap.setStatus(from, CacheItem.Status.ERROR);

						// A message from the downloader is passed on with the URL as the file;
						// without one, a generic error with an empty file is sent.
						String errorMessage = intent.getStringExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA);
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(AUDIO_CACHE_ERROR_MESSAGE_EXTRA, errorMessage);
							errorIntent.putExtra(AUDIO_CACHE_FILE_EXTRA, from);
							broadcaster.sendBroadcast(errorIntent);
						} else
							notifyError();

						if (isCurrentDownload || isDownloading(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							// Example: with two downloads running, activeDownloads is 2. One error
							// leaves 1 and keeps the notification; the second brings it to 0,
							// which saves a changed map and removes the foreground notification.
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the AudioCacheSaver's replies for the name in savingFileName only; events for any
	 * other name are ignored. Every end event clears savingFileName and then starts the queued
	 * load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public static final String SAVED = "com.lordezo.faresabbad.AudioCacheSaver.broadcast.SAVED";
		public static final String CANCELLED = "com.lordezo.faresabbad.AudioCacheSaver.broadcast.CANCELLED";
		public static final String ERROR = "com.lordezo.faresabbad.AudioCacheSaver.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (SAVED.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				if (cacheName != null && cacheName.equals(savingFileName)) {
					// Only SAVED moves lastSavedTime, to when the save started, so a change made
					// while it ran still counts. CANCELLED and ERROR leave the cache marked as
					// changed, so a later saveIfChanged tries again.
					lastSavedTime = savingTime;
					notifySaved(cacheName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						// savingFileName was cleared just above, so startLoader starts the queued
						// load instead of queuing it again.
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if (CANCELLED.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				if (cacheName != null && cacheName.equals(savingFileName)) {
					notifyCancelled(cacheName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if (ERROR.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				if (cacheName != null && cacheName.equals(savingFileName)) {
					notifyError();
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}

		private void notifySaved(String file) {
			Intent intent = new Intent();
			intent.setAction(AUDIO_CACHE_SAVED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA, file);
			broadcaster.sendBroadcast(intent);
		}

	}

	/**
	 * Handles the AudioCacheLoader's replies. A plain load is adopted only when it is for
	 * currentFileName. A load that carries MERGE_AND_DELETE is handled as an old cache file to
	 * fold into the current map and then remove.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public static final String LOADED = "com.lordezo.faresabbad.AudioCacheLoader.broadcast.LOADED";
		public static final String FILE_NOT_FOUND = "com.lordezo.faresabbad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		public static final String CANCELLED = "com.lordezo.faresabbad.AudioCacheLoader.broadcast.CANCELLED";
		public static final String ERROR = "com.lordezo.faresabbad.AudioCacheLoader.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOADED.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				if (cacheName != null && cacheName.length() > 0) {
					boolean merge = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE_EXTRA, false);
					if (merge) {
						if (mergeAndDelete(cacheName)) {
							lastAccessTime = System.currentTimeMillis();
							notifyLoaded(cacheName);
						}
					} else {
						// A load for a name that is no longer current only clears loadingFileName,
						// and its map is not adopted.
						if (cacheName.equals(currentFileName)) {
							// switchCache takes the map registered under this name; if it is not
							// the current object, mergeAndClear is called on it with the current
							// map before it replaces it.
							switchCache(cacheName, true);

							if (cacheName.equals(queuedFileName))
								queuedFileName = "";

							lastAccessTime = System.currentTimeMillis();

							notifyLoaded(cacheName);
							loadingFileName = "";
						} else if (cacheName.equals(loadingFileName))
							loadingFileName = "";
					}
				}
			} else if (CANCELLED.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				if (cacheName != null && cacheName.equals(loadingFileName)) {
					notifyCancelled(cacheName);
					loadingFileName = "";
				}
			}  else if (FILE_NOT_FOUND.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				boolean merge = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE_EXTRA, false);
				// For a merge load, a missing file is only recorded as not found: no error is
				// broadcast and loadingFileName is left as it is.
				if (merge) {
					markNotFound(AudioCacheService.this, cacheName);
				} else {
					if (cacheName != null && cacheName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			} else if (ERROR.equals(action)) {
				String cacheName = intent.getStringExtra(AUDIO_CACHE_FILENAME_BROADCAST_EXTRA);
				boolean merge = intent.getBooleanExtra(AUDIO_CACHE_MERGE_AND_DELETE_EXTRA, false);
				// Errors from merge loads are dropped without a broadcast.
				if (!merge) {
					if (cacheName != null && cacheName.equals(loadingFileName)) {
						notifyError();
						loadingFileName = "";
					}
				}
			}
		}

		// adopts the loaded cache as the current one, then deletes its file
		private boolean mergeAndDelete(String cacheName) {
			// Returns false for an empty name, for the current file's own name, or when no map is
			// registered under the name.
			if (!(cacheName != null && cacheName.length() > 0))
				return false;

			if (cacheName.equals(currentFileName))
				return false;

			boolean result = false;

			AudioCacheMap oldCache = getCache(cacheName);
			if (oldCache != null) {
				oldCache.deleteListener = deleteCallback;
				oldCache.statusListener = statusCallback;
				if (oldCache != cacheMap && cacheMap != null)
					oldCache.mergeAndClear(cacheMap);

				cacheMap = oldCache;

				// The adopted map is registered again under currentFileName, so lookups by the
				// current name find it; the old name's entry is removed below by clearCache.
				AudioCacheService.registerCache(currentFileName, cacheMap);

				// getFileStreamPath resolves the name inside the app's private files directory;
				// the deletion runs as a task whose result is ignored.
				File file = getFileStreamPath(cacheName);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onComplete(boolean result) {
						}
					});

					deleter.execute(path);
				}

				// The not-found flag is set even when no file existed.
				markNotFound(AudioCacheService.this, cacheName);

				clearCache(cacheName);

				result = true;
			}
			return result;
		}
	}

	/**
	 * Handles the updater's replies for downloads passed on from the DOWNLOADED branch. For a
	 * non-empty key, SAVED broadcasts DOWNLOADED and autoplays when asked. All three events
	 * release the tracking and the counter only when the URL is still tracked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public static final String SAVED = "com.lordezo.faresabbad.AudioCacheUpdater.broadcast.SAVED";
		public static final String CANCELLED = "com.lordezo.faresabbad.AudioCacheUpdater.broadcast.CANCELLED";
		public static final String ERROR = "com.lordezo.faresabbad.AudioCacheUpdater.broadcast.ERROR";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SAVED.equals(action)) {
				String from = intent.getStringExtra("com.lordezo.faresabbad.extra.KEY");
				if (from != null && from.length() > 0) {
					String to = intent.getStringExtra("com.lordezo.faresabbad.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(AUDIO_CACHE_AUTOPLAY_EXTRA, false);
					if (autoplay) {
						PendingIntent pending = intent.getParcelableExtra(AUDIO_CACHE_AUTOPLAY_INTENT_EXTRA);
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					// A URL the current map held was already removed by the DOWNLOADED branch; a
					// URL the map did not hold keeps its tracking until this point.
					if (isDownloading(from)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						notifyDownloaded(from, to);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(from, to);
					}
				}
			} else if (CANCELLED.equals(action)) {
				String from = intent.getStringExtra("com.lordezo.faresabbad.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isDownloading(from)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

			} else if (ERROR.equals(action)) {
				String from = intent.getStringExtra("com.lordezo.faresabbad.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isDownloading(from)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
