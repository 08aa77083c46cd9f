/*
 * Holds the serializable download state of one cached track: its CacheState, progress, whether it
 * is pinned, and its local file.
 */
package ma.music.aghani.AlanWalker;

import java.io.Serializable;

/** One cache entry, keyed by the track's URI in AudioCacheMap. */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	public CacheState state = CacheState.NONE;
	public int progress;
	/** Downloaded and kept. */
	public boolean pinned;
	/** Local file of the entry, "" if none. */
	public String cacheFile = "";

	/** A fresh entry with no state, flag or file, for keys the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Copies every field, so later changes to the copy do not reach this entry.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.progress = progress;
		item.pinned = pinned;
		item.cacheFile = cacheFile;
		return item;
	}
}
