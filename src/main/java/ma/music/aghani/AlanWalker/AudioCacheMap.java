/*
 * Holds one cache file's entries by key: each entry has a state, a pinned flag, progress and a
 * file path. Changes to the map happen under the map's own lock. Listener calls and file deletion
 * happen outside it, and deletion runs on a FileDeleteTask whose result goes to deleteListener.
 * createPath picks a fresh file name under getDirectory, and changing or merging paths deletes a
 * file an entry no longer uses. Serialisation takes the same lock, so a save sees a consistent
 * map.
 */
package ma.music.aghani.AlanWalker;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the track's URI. All access is synchronized, so the
 * saver may serialise it while the service changes it. Listeners are not saved.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Built with no delete listener, so any deletion this instance causes is not reported.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told when the map deleted a file it no longer refers to. */
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * Both listeners are transient, so a map read back by AudioCacheLoader has them null until
	 * they are set again. Being volatile lets another thread see the latest listener.
	 */
	public transient volatile AudioCacheApi.StatusListener statusListener;
	public transient volatile DeleteListener deleteListener;

	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Copies every entry of other into this map; for a key both hold, other's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> entries = new HashMap<>();
		// Entries are copied under other's lock and then put in under this lock, so the two locks
		// are never held at once.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.put(entry.getKey(), entry.getValue().copy());
			}
		}
		for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
			CacheItem old;
			synchronized (this) {
				old = items.put(entry.getKey(), entry.getValue());
			}
			if (old != null) {
				// The old entry's file is deleted only when the incoming entry points to a
				// different file.
				deleteReplaced(entry.getKey(), old.cacheFile, entry.getValue().cacheFile);
			}
		}
	}

	/** Creates the entry if needed, then tells the status listener. */
	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			itemFor(key).state = state;
		}
		// The listener is read once into a local and called outside the lock, so a slow listener
		// does not block other access.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		// An unknown key gives NONE without creating an entry.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setFlag(String key, boolean pinned) {
		itemFor(key).pinned = pinned;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// Reports the pinned flag only, whatever the entry's state is.
		return item != null && item.pinned;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** A copy of the entry, or CacheItem.empty() for an unknown key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// An unknown key and a null path both give "".
		return item != null && item.cacheFile != null ? item.cacheFile : "";
	}

	/** Stores the entry's file; a different file the entry had before is deleted. */
	public void setPath(String key, String path) {
		String old;
		synchronized (this) {
			CacheItem item = itemFor(key);
			old = item.cacheFile;
			item.cacheFile = path != null ? path : "";
		}
		// A null new path also counts as different, so the old file is deleted.
		deleteReplaced(key, old, path);
	}

	/**
	 * A file in getDirectory named after the URI, numbered when that file exists or another entry
	 * holds it, so a new download never lands on a file still in use.
	 */
	public synchronized String createPath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// For example, "song.mp3" splits into "song" and ".mp3", and the candidates are song.mp3,
		// then song-1.mp3, song-2.mp3 and so on. A name starting with a dot, such as ".mp3", has
		// no extension split.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The loop ends at the first name that is neither on disk nor held by another key; the
		// key's own current file does not block a name.
		for (int n = 1; file.exists() || isHeldByOther(key, file.getAbsolutePath()); n++) {
			file = new File(getDirectory(), base + "-" + n + extension);
		}
		return file.getAbsolutePath();
	}

	/** The app's own cache folder on external storage. */
	public String getDirectory() {
		String name = AudioCacheMap.class.getName();
		// The package is cut from this class's name, giving a folder under Android/data named
		// after the package with cache/audio below it.
		String appPackage = name.substring(0, name.lastIndexOf('.'));
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + appPackage + "/cache/audio").getAbsolutePath();
	}

	public synchronized void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private boolean isHeldByOther(String key, String path) {
		// Called only from createPath, which already holds the lock.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && path.equals(entry.getValue().cacheFile)) {
				return true;
			}
		}
		return false;
	}

	private void deleteReplaced(final String key, final String oldPath, String newPath) {
		// Nothing is deleted for an empty old path, an unchanged path, or a file that is already
		// gone.
		if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean result) {
					// The listener is read when the task reports back, so a listener set after the
					// delete started still gets the result.
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(key, oldPath, result);
					}
				}
			}).execute(oldPath);
		}
	}

	/**
	 * Synchronized so items cannot change while defaultWriteObject serialises them.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
