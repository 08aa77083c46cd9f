/*
 * Keeps a map of cached audio items for one named cache file at a time and runs the work itself in
 * helper services: FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for reading
 * and writing cache files, and AudioCacheUpdater for downloads that belong to another cache file.
 * Requests arrive as onStartCommand actions or as direct AudioCacheApi calls from bound clients.
 * The helpers report back through local broadcasts, which update item status, the foreground
 * download notification and the activeDownloads/pendingDownloads bookkeeping. Each status change
 * stamps lastChangeTime, so a save starts when the last download ends or on destroy if anything
 * changed since the last save. Maps are handed to other services by name through the static
 * cacheRegistry.
 */
package ma.music.aghani.AlanWalker;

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

import ma.music.aghani.AlanWalker.CacheItem.CacheState;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the file the saver is writing now, or "" when no save is running. startSaver skips a
	 * second save of this name, and saver broadcasts are acted on only when their FILENAME matches
	 * it.
	 */
	private String savingFileName;
	/**
	 * Stamped by cacheItemListener on every item status change and after a load; compared with
	 * lastSaveTime by hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the running save; it becomes lastSaveTime when that save reports SAVED.
	 */
	private long savingStartTime;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Name passed to the last loadFile whose outcome is still awaited, or "". A repeat load of the
	 * same name is dropped, and loader CANCELLED, FILE_NOT_FOUND and ERROR reports count only when
	 * they match it.
	 */
	private String loadingFileName;

	/**
	 * A cache file name to load once the running save ends. The saver receiver loads it and clears
	 * it, and loadFile or a LOADED result for the same name also clears it.
	 */
	private String pendingFileName = "";

	/**
	 * Downloads started by download() whose end has not yet been seen. Each end report decrements
	 * it, clamping at 0, and reaching 0 saves the cache if it changed and leaves foreground.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * URIs of downloads in flight. It is null rather than empty when there are none, is created on
	 * first use, and lets download() return early for a URI already being fetched.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file backing cacheMap, "" until a file is selected. It is sent with every
	 * download and cancel so that replies can be matched to the right cache.
	 */
	private String currentFileName = "";
	/**
	 * Created once and reused, so the start notification and each progress update are built from
	 * the same settings.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Reports the outcome of deletes performed by the map: success goes out as a DELETED
	 * broadcast, and failure as an ERROR naming the path.
	 */
	private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map for currentFileName. switchCache and a merge load replace it, and onDestroy sets it to
	 * null, which is why the public methods check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When set, cacheItemListener forwards each item status change to it after broadcasting.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Shared by every instance in the process and created on first registration. ConcurrentHashMap
	 * rejects null keys and values, so the callers check both.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * An empty or null name is ignored, and a null map removes the entry for the name instead of
	 * storing it.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cacheMap != null) {
					cacheRegistry.put(filename, cacheMap);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, when nothing was ever registered, or when no map is
	 * stored under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheRegistry != null)
			? cacheRegistry.get(filename)
			: null;
	}

	/**
	 * Called when the last active download ends and on destroy, so that a run of status changes
	 * leads to one save.
	 */
	private void saveCacheIfChanged() {
		if (hasChanged()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Stores "notfound_<name>" = true in preferences named after this class, and requestLoad reads
	 * the same key to skip that name. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		boolean startSaver = filename != null && filename.length() > 0;
		// Skips an empty name, a null map, or a name already being saved. For example, saving
		// "a.cache" twice before the first SAVED arrives starts the saver only once.
		if (startSaver && cacheMap != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so the saver can look it up by the
			// FILENAME extra.
			registerCacheMap(filename, cacheMap);
			intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
			savingFileName = filename;
			// Recorded before the saver starts, so changes made while it runs have later times and
			// still count as unsaved.
			savingStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService on Android O and later, and startService
			// before that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map for the name, a new map is created, wired to this service's
	 * listeners and registered before the load starts, so the loader's result finds it. In both
	 * cases bMove first merges the old current map into the new one. currentFileName is updated
	 * last in both cases.
	 */
	private void switchCache(String filename, boolean bMove) {
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null) {
			AudioCacheMap oldCacheMap = cacheMap;
			cacheMap = new AudioCacheMap(cacheMapListener);
			cacheMap.statusListener = cacheItemListener;
			if (bMove && oldCacheMap != null) {
				cacheMap.mergeFrom(oldCacheMap);
			}
			AudioCacheService.registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			// newCacheMap != null
			newCacheMap.deleteListener = cacheMapListener;
			newCacheMap.statusListener = cacheItemListener;
			// The identity check keeps a map from merging into itself when the registry already
			// holds the current map under this name.
			if (bMove && cacheMap != null && newCacheMap != cacheMap) {
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}

		currentFileName = filename;
	}

	private boolean hasChanged() {
		// For example, a change at 150 after a save that started at 100 gives 150 > 100, so the
		// cache counts as changed. With no change since the save it returns false.
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service wrapped in a ServiceBinder and call the AudioCacheApi
		// methods on it directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set first, since every receiver below is registered through it and every
		// broadcast method sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The "audio_cache" id must match the one
		// used in getDownloadNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A fresh map replaces the shared EMPTY instance, so the listener assigned next is never
		// attached to that shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheMapListener);
		}

		cacheMap.statusListener = cacheItemListener;

		// Each receiver is created and registered only once; onDestroy unregisters it and sets the
		// field back to null.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save in progress, so the first startSaver for any name is not
				// skipped as a duplicate.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the map is released, so no helper reply can reach a
		// map that is about to be detached.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after savingFileName is reset above, so a save is not skipped as a duplicate. It
		// registers the map and starts the saver before cacheMap is cleared below.
		saveCacheIfChanged();

		// Detaching both listeners stops a map that stays in cacheRegistry from calling back into
		// this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
			// An empty FILENAME falls back to currentFileName. If both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0)
			    && (currentFileName != null)
			    && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED the save runs only when hasChanged() is true; without it, the
			// save always runs.
			boolean bOnlyIfChanged = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.ONLY_IF_CHANGED", false);
			if (!bOnlyIfChanged || hasChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");

			if ((filename == null || filename.length() == 0)
			    && (currentFileName != null)
			    && currentFileName.length() > 0) {
				filename = currentFileName;
			}

			// loadFile drops an empty name and a name that is already loading.
			loadFile(filename);
		} else if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.SET_ITEM")) {
			// not implemented
		} else if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
			boolean bOverwrite = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.OVERWRITE", false);
			boolean bAutoplay = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT");
			download(fromUri, bOverwrite, bAutoplay, autoplayIntent);
		} else if (action.equals("ma.music.aghani.AlanWalker.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
			deleteCachedFile(fromUri);
		} else {
			// unknown action: ignored
		}

		// Tells the system to not try to recreate the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void setItemStatus(String key, CacheState status) {
		// These setters do nothing once onDestroy has cleared cacheMap.
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public void setItemFlag(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, value);
		}
	}

	@Override
	public boolean download(final String fromUri, boolean bOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			// file is already downloading
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// The cached copy is trusted only while its file exists. If the file is gone, or
			// bOverwrite is set, the code falls through and downloads again.
			if (!bOverwrite && cacheMap.isDownloaded(fromUri)) {
				String path = cacheMap.getPath(fromUri);
				File file = new File(path);
				if (file.exists()) {
					// Setting READY fires cacheItemListener, which stamps lastChangeTime and
					// broadcasts the status.
					cacheMap.setStatus(fromUri, CacheState.READY);

					// already downloaded: broadcast message about it
					Intent intentAlreadyDownloaded = new Intent();
					intentAlreadyDownloaded.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.ALREADY_IN_CACHE");
					intentAlreadyDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentAlreadyDownloaded.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
					intentAlreadyDownloaded.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intentAlreadyDownloaded);
					return true;
				}
			}

			// This is checked after the already-cached case, so files already on disk are still
			// reported while the cache is off.
			if (!CachePrefs.isCacheEnabled()) {
				return false;
			}

			AudioCacheMap cacheMap = this.cacheMap;
			// QUEUED is set before the downloader starts, and cancelDownload accepts only QUEUED
			// or DOWNLOADING items.
			cacheMap.setStatus(fromUri, CacheState.QUEUED);

			File cacheDir = new File(cacheMap.getDirectory());
			// The result of mkdirs is not checked; it also returns false when the directory
			// already exists.
			cacheDir.mkdirs();

			// The new path is stored in the map first, and TO_PATH below is read back from the
			// map.
			String toPath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, toPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
			intent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", cacheMap.getPath(fromUri));
			intent.putExtra("ma.music.aghani.AlanWalker.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", autoplay);
			// Tags the request with the cache file that was current when it was made, so replies
			// can be told apart after selectFile switches files.
			intent.putExtra("ma.music.aghani.AlanWalker.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("ma.music.aghani.AlanWalker.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			intent.putExtra("ma.music.aghani.AlanWalker.extra.OVERWRITE", false);
			// Passed to FileDownloader as response types it must not accept.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("ma.music.aghani.AlanWalker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Counted only for a download that starts, so each one is matched by its end.
			final Notification notification = getDownloadNotificationBuilder()
				.setContentText("")
				.build();
			activeDownloads++;
			// Uses the same notification id that PROGRESS updates post to, so progress replaces
			// this notification.
			startForeground(R.id.audio_download_notification, notification);
			startService(intent);
			addPendingDownload(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * An empty name is ignored and the current name is a no-op. With no current file, the entries
	 * already in the map move into the new file's map. Otherwise the current map is saved and the
	 * switch does not merge.
	 */
	public void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}

				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(filename, true);
					return;
				}

				// Keeping the current map registered under its name lets a later switch back find
				// it in memory instead of loading it again.
				AudioCacheService.registerCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}

			switchCache(filename, false);
		}
	}

	@Override
	public void setProgress(String key, int newProgress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, newProgress);
		}
	}

	@Override
	public boolean isCached(String key) {
		// True for any entry in the map, while hasItem is true only for items marked as
		// downloaded.
		return (cacheMap != null)
		       ? cacheMap.contains(key)
		       : false;
	}

	public CacheItem getItem(String key) {
		// Returns CacheItem.empty() instead of null once the map is gone.
		return (cacheMap != null)
		       ? cacheMap.getItem(key)
		       : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String key) {
		return (cacheMap != null)
		       ? cacheMap.isDownloaded(key)
		       : false;
	}

	@Override
	public String getCachePath(String key) {
		return (cacheMap != null)
		       ? cacheMap.getPath(key)
		       : "";
	}

	/**
	 * Names once marked "notfound_" are never requested again.
	 * MERGE_AND_DELETE asks the loader's result to be merged into the current cache, and the
	 * source file is then deleted.
	 */
	public void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				// These are the same preferences, and the same key prefix, that markNotFound
				// writes.
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			// The current file is never merged into itself.
			if (!notFound && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
				intent.putExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Handles FileDownloader's five broadcasts. A reply is acted on when it is tagged with the
	 * current file, or when the current map already holds its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started under "a.cache" followed by selectFile("b.cache")
			// gives false here. The reply is then applied only if b's map also holds the URI, and
			// DOWNLOADED is forwarded to the updater.
			boolean isForCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

			if ("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
						// Adds the URI again so the pending set stays in step even for a download
						// this instance did not start itself.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.TO_PATH");

						// The flag is the same one deleteCachedFile clears. It is set before the
						// status change, which fires the listeners.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A CanceledException means the PendingIntent was cancelled;
									// the download result stands and playback is skipped.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before the URI is removed from the set below, since
						// isPendingDownload would be false afterwards.
						boolean wasPendingDownload = isForCurrentCache || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// Only a download this service was counting is ended here. Reaching 0
						// saves the cache if it changed and removes the notification with
						// stopForeground(true).
						if (wasPendingDownload) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs even when the block above already updated the current map, so the
					// owning cache file also gets the result.
					if (!isForCurrentCache) {
						// the download belongs to another cache file: let the updater store it there
						String toPath = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.TO_PATH");
						if (audioCacheFileName != null && audioCacheFileName.length() > 0
						    && fromUri != null && fromUri.length() > 0
						    && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("ma.music.aghani.AlanWalker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All the downloader's extras, including AUTOPLAY and
								// AUTOPLAY_INTENT, are copied so the updater's SAVED reply can
								// carry them back.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("ma.music.aghani.AlanWalker.extra.KEY", fromUri);
							updaterIntent.putExtra("ma.music.aghani.AlanWalker.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			if ("ma.music.aghani.AlanWalker.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentCache || cacheMap.contains(fromUri)) {
						// Missing extras read as 0 bytes.
						long progress = intent.getLongExtra("ma.music.aghani.AlanWalker.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("ma.music.aghani.AlanWalker.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.TO_PATH");
						String message = "";
						if (toPath != null) {
							// The notification text is the last path segment, split on '/' or else
							// on '\'. For example, "/data/cache/song.mp3" gives "song.mp3", and a
							// path without separators is shown whole.
							int slashIndex = toPath.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = toPath.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								message = toPath.substring(slashIndex + 1);
							} else {
								message = toPath;
							}
						}

						final Notification notification = getDownloadNotificationBuilder()
							.setContentText(message)
							.setProgress((int) total, (int) progress, false)
							.build();
						// Posting under the foreground notification's id updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			if ("ma.music.aghani.AlanWalker.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentCache || cacheMap.contains(fromUri)) {
						// Same bookkeeping as DOWNLOADED, but no DOWNLOADED broadcast is sent and
						// autoplay is not triggered.
						cacheMap.setStatus(fromUri, CacheState.CANCELLED);
						if (isForCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("ma.music.aghani.AlanWalker.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE");
						// A message from the downloader is broadcast with the URI as FILE;
						// otherwise a generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}

						if (isForCurrentCache || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	final boolean isPendingDownload(String fromUri) {
		// Null-safe for both a missing set and a null URI.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(String fromUri) {
		// ArraySet ignores duplicates, so adding a URI again on DOWNLOADING has no effect.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Acts only on reports for savingFileName. Each outcome (saved, cancelled or failed) clears it
	 * and then loads any pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Changes made while the saver ran are newer than this and are saved next time.
					lastSaveTime = savingStartTime;

					broadcastSaved(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader reports. Merge loads, started by requestLoad, are handled apart from normal
	 * loads, which use loadingFileName and the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE", false);
					// Only a map registered under the loaded name is merged. The current map's
					// entries are merged into it, it becomes the current map under
					// currentFileName, and the source file is removed.
					if (mergeAndDelete) {
						// merge the loaded cache into the current one and delete its file
						boolean shouldBroadcastLoaded = false;
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap anotherCache = AudioCacheService.getCacheMap(filename);
							if (anotherCache != null) {
								anotherCache.deleteListener = cacheMapListener;
								anotherCache.statusListener = cacheItemListener;
								if (anotherCache != cacheMap) {
									if (cacheMap != null) {
										anotherCache.mergeFrom(cacheMap);
									}
								}
								cacheMap = anotherCache;
								// Re-registers under the current name so the registry points to
								// the merged map. An empty currentFileName is ignored by
								// registerCacheMap.
								registerCacheMap(currentFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the cache file is expected.
								File file = getFileStreamPath(filename);
								String absFilename = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
											// result is ignored
										}
									});
									fileDeleteTask.execute(absFilename);
								}

								// Marking the name stops requestLoad from asking for it again, and
								// the registry entry is dropped because its contents now live in
								// the current map.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}

								shouldBroadcastLoaded = true;
							}
						}

						if (shouldBroadcastLoaded) {
							// Stamped so the merged result counts as unsaved and gets written by
							// the next save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

						return;
					}

					// A normal load is applied only if its file is still the current one; a late
					// result for a file that was switched away from is ignored.
					if (filename.equals(currentFileName)) {
						// switchCache picks up the map registered under this name and, with bMove,
						// merges in anything added to the current map while loading.
						switchCache(filename, true);

						if (filename.equals(pendingFileName)) {
							pendingFileName = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}

				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE", false);
				// A missing file for a merge request is remembered so it is not requested again.
				// loadingFileName is left alone because merge loads never set it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE", false);
				// Merge failures are dropped with no broadcast and no not-found mark, so a later
				// requestLoad can try again.
				if (mergeAndDelete) {
					return;
				}
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
		}
	}

	/**
	 * Set in onCreate. Every receiver and broadcast here stays inside this app's process.
	 */
	LocalBroadcastManager broadcastManager;

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map that becomes current. Each status change marks the cache as changed,
	 * which later triggers a save, and goes out as a STATUS_CHANGE broadcast.
	 */
	private AudioCacheApi.StatusListener cacheItemListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState newState) {
			lastChangeTime = System.currentTimeMillis();
			broadcastCacheChanged(key, newState);

			if (listener != null) {
				listener.onStatusChanged(key, newState);
			}
		}
	};

	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		// setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing
		// keeps the notification from being swiped away during downloads.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		// Always saves the current map, whatever name is given.
		startSaver(filename, cacheMap);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra carries the item key here.
	 */
	private void broadcastCacheChanged(String key, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.STATUS", status.name());
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError but adds ERROR_MESSAGE, and FILE carries the
	 * item key.
	 */
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// Sends ERROR with an empty FILE and no message.
		broadcastError("");
	}

	private void broadcastError(String filename) {
		Intent intent = new Intent();
		intent.setAction("ma.music.aghani.AlanWalker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.aghani.AlanWalker.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void loadFile(String filename) {
		// The name is stored before the loader starts, so a second call for the same name made
		// before the result arrives is dropped.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);

			// A direct load fulfils any pending request for the same name, so the saver receiver
			// does not load it a second time.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	public boolean downloadFile(String fromUri) {
		// No overwrite and no autoplay: a URI already cached with its file present is only
		// reported as ALREADY_IN_CACHE.
		return download(fromUri, false, false, null);
	}

	public void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheState cacheState = cacheMap.getStatus(fromUri);
			// Only queued or running downloads are cancelled. The outcome comes back as a
			// CANCELLED broadcast, which updates status and counters.
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				Intent intent = new Intent("ma.music.aghani.AlanWalker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
				intent.putExtra("ma.music.aghani.AlanWalker.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("ma.music.aghani.AlanWalker.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when an asynchronous delete has started, or when the file was already gone or
	 * the stored path is empty. It returns false with no map, an empty URI, the cache disabled, or
	 * an item not marked as downloaded.
	 */
	public boolean deleteCachedFile(final String fromUri) {
		boolean result = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (CachePrefs.isCacheEnabled()) {
				if (cacheMap.isDownloaded(fromUri)) {
					final String toPath = cacheMap.getPath(fromUri);
					if (toPath != null && toPath.length() > 0) {
						File file = new File(toPath);
						if (file.exists()) {
							// On success the item goes back to READY with its flag cleared; on
							// failure only an error is broadcast and the item is unchanged.
							FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										cacheMap.setFlag(fromUri, false);
										cacheMap.setStatus(fromUri, CacheState.READY);
										broadcastDeleted(fromUri, toPath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
									}
								}
							});
							fileDeleteTask.execute(toPath);
							return true;
						}
						// The file is already missing, so the item is reset at once and no DELETED
						// broadcast is sent.
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheState.READY);
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Handles results of downloads forwarded to other cache files. The counter is balanced here
	 * only for keys that are still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// The key is still pending when the downloader reply was not applied to the
					// current map, because that map lacked the URI. In that case this report ends
					// the counted download.
					if (isPendingDownload(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						// The result is still announced when this service was not counting the
						// download.
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancelled and failed updates only settle the bookkeeping and send no
					// broadcast.
					if (isPendingDownload(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("ma.music.aghani.AlanWalker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}
}
