/*
 * Operations a bound caller may run on the audio cache, keyed per track: set state, pin flag and
 * progress, ask for a download, and look up whether an item is held or cached and where its file
 * is. StatusListener receives state changes.
 */
package ma.music.aghani.AlanWalker;

import android.app.PendingIntent;

/** What a bound caller of AudioCacheService may ask of the cache. */
public interface AudioCacheApi {
	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemFlag(String key, boolean value);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void setProgress(String key, int progress);

	boolean isCached(String key);

	boolean hasItem(String key);

	String getCachePath(String key);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}
}
