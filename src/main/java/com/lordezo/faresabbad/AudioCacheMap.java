/*
 * Keeps a cache record per URI and evicts least recently used unpinned entries as new keys arrive.
 * It also stores the map in a versioned binary file among the app's private files. Every setter
 * goes through item, which creates a missing entry through put, so setting a field on an unknown
 * URI can evict another entry and delete that entry's file. save copies the entries under the lock
 * and writes them without it. load reads into a separate map and applies it only when not
 * cancelled. Each record is the URI, file name, path, cached, pinned, status name and priority,
 * after a version and a count.
 */
package com.lordezo.faresabbad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import unnamed.AudioCacheProvider;
import unnamed.CancelToken;

/**
 * URI to CacheItem, holding at most capacity items. Past it the least recently used unpinned item
 * leaves the map and its file is deleted. The service changes the map on the main thread while
 * the saver writes it on a worker thread, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String from, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final int FILE_VERSION = 1;

	/**
	 * The true argument orders iteration from least to most recently accessed, which put uses to
	 * find eviction candidates; get counts as an access, containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	private final int capacity;
	/**
	 * Called from put while this map's lock is held.
	 */
	public DeleteListener deleteListener;
	public AudioCacheProvider.StatusListener statusListener;

	public AudioCacheMap() {
		this(AudioCacheService.defaultCapacity(), null);
	}

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		// A missing URI yields a new CacheItem that is not stored, so writing to it never changes
		// the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String from) {
		return items.containsKey(from);
	}

	public synchronized boolean isCached(String from) {
		return getItem(from).cached;
	}

	public synchronized String getPath(String from) {
		return getItem(from).path;
	}

	public synchronized String getFileName(String from) {
		return getItem(from).fileName;
	}

	public synchronized void setPath(String from, String path) {
		item(from).path = path;
	}

	public synchronized void setFileName(String from, String fileName) {
		CacheItem item = item(from);
		item.fileName = fileName;
		// The path follows the file name, so "x.mp3" becomes getDirectory() + "/x.mp3".
		item.path = new File(getDirectory(), fileName).getPath();
	}

	public synchronized void setCached(String from, boolean cached) {
		item(from).cached = cached;
	}

	public synchronized void setPinned(String from, boolean pinned) {
		item(from).pinned = pinned;
	}

	public synchronized void setPriority(String from, int priority) {
		item(from).priority = priority;
	}

	public void setStatus(String from, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(from);
			// The old status is compared before the store, so setting the same status twice
			// notifies only once.
			changed = item.status != status;
			item.status = status;
			// Only DOWNLOADED changes cached; the other statuses leave it as it was.
			if (status == CacheItem.Status.DOWNLOADED)
				item.cached = true;
		}
		// The listener runs after the lock is released.
		if (changed && statusListener != null)
			statusListener.onStatusChanged(from, status);
	}

	public void setPriorityAndStatus(String from, int priority, CacheItem.Status status) {
		setPriority(from, priority);
		setStatus(from, status);
	}

	/**
	 * The app's folder on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lordezo.faresabbad/files").getPath();
	}

	/**
	 * A new name on every call, with the extension of the URI's file.
	 */
	public String createFileName(String from) {
		String last = Uri.parse(from).getLastPathSegment();
		int dot = last != null ? last.lastIndexOf('.') : -1;
		return UUID.randomUUID() + (dot >= 0 ? last.substring(dot) : "");
	}

	/**
	 * Other's items win over this map's, then other is emptied.
	 */
	public void mergeAndClear(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// other is locked on its own and released before put takes this map's lock, so the two
		// locks are never held together.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
			other.items.clear();
		}
		// put replaces an entry with the same key, which is how other's item wins; the merge can
		// also evict entries and delete their files.
		for (Map.Entry<String, CacheItem> entry : entries)
			put(entry.getKey(), entry.getValue());
	}

	/**
	 * Not synchronized itself; every caller already holds this map's lock.
	 */
	private CacheItem item(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			put(from, item);
		}
		return item;
	}

	private synchronized void put(String from, CacheItem item) {
		items.put(from, item);
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// With capacity 2 holding A then B, putting C raises the size to 3 and removes A, or B if
		// A is pinned. The key just put is skipped, so an insert never evicts itself. If every
		// other entry is pinned, the loop runs out and the map stays above capacity.
		while (items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> eldest = it.next();
			if (eldest.getValue().pinned || eldest.getKey().equals(from))
				continue;
			it.remove();
			String path = eldest.getValue().path;
			// Only a file that exists is deleted and reported; result is false when the delete
			// failed.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				boolean result = new File(path).delete();
				if (deleteListener != null)
					deleteListener.onDeleted(eldest.getKey(), path, result);
			}
		}
	}

	/**
	 * Writes the map to the app's private file name. A cancelled save returns and leaves the old
	 * file as it was.
	 */
	public void save(Context context, String name, CancelToken token) throws IOException {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (this) {
			entries = new ArrayList<>(items.entrySet());
		}
		File file = context.getFileStreamPath(name);
		// Writing goes to name + ".tmp", which is renamed onto the file only after the stream has
		// closed.
		File temp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
			out.writeInt(FILE_VERSION);
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				if (token.isCancelled())
					break;
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeBoolean(item.pinned);
				out.writeUTF(item.status.name());
				out.writeInt(item.priority);
			}
		}
		// A cancelled save deletes the short temp file and returns quietly; a failed rename
		// deletes it and throws.
		if (token.isCancelled() || !temp.renameTo(file)) {
			temp.delete();
			if (!token.isCancelled())
				throw new IOException("Unable to write " + file);
		}
	}

	/**
	 * Reads the map saved under name into this one. A missing file throws FileNotFoundException;
	 * a cancelled load leaves this map unchanged.
	 */
	public void load(Context context, String name, CancelToken token) throws IOException {
		// Entries collect here first, so a cancelled or failing read leaves this map untouched.
		LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<>();
		try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
			if (in.readInt() != FILE_VERSION)
				throw new IOException(name + " is not an audio cache file");
			for (int count = in.readInt(); count > 0; count--) {
				if (token.isCancelled())
					return;
				String from = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				item.pinned = in.readBoolean();
				// Status is stored by enum name and restored with valueOf, so the stored names
				// must match the Status constants.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.priority = in.readInt();
				loaded.put(from, item);
			}
		}
		if (token.isCancelled())
			return;
		// Entries go through put, so a file with more entries than capacity evicts the earlier
		// ones and deletes their files.
		for (Map.Entry<String, CacheItem> entry : loaded.entrySet())
			put(entry.getKey(), entry.getValue());
	}
}
