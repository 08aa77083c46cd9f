/*
 * Marks one track as downloaded in a named cache file on a worker thread. It uses the map
 * AudioCacheService has registered for that name, else reads the file through AudioCacheLoader,
 * else starts a new map, then sets the entry's path, flag and status and writes the map with
 * AudioCacheSaver.write.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a finished download (extras KEY, PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which need not be AudioCacheService's current one, and saves that file.
 * Broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 0x5A7F;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped with no broadcast at all.
		if (!"ma.music.aghani.AlanWalker.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.KEY");
		String path = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.PATH");
		boolean saved = false;
		// An empty path is accepted, but a missing or empty filename or key skips the update and
		// the reply is ERROR.
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
			try {
				File file = getFileStreamPath(filename);
				// The registered map is the live one; otherwise the file is updated.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null) {
					cacheMap = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
				}
				cacheMap.setPath(key, path);
				cacheMap.setFlag(key, true);
				cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(cacheMap, file);
				saved = true;
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(saved
			? "ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.SAVED"
			: "ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied into the reply, so receivers get KEY, PATH and
		// the filename back to match it with their request.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
