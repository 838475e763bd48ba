/*
 * Mutable record stored per URI by AudioCacheMap and written field by field by its save. The
 * defaults are empty strings, false flags, READY and priority 0.
 */
package com.lordezo.faresabbad;

/**
 * One cached URI: where its file is, whether it is downloaded and kept, and its download status.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String fileName = "";
	public String path = "";
	public boolean cached;
	public boolean pinned;
	public Status status = Status.READY;
	public int priority;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
