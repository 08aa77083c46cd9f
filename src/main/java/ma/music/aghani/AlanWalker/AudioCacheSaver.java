/*
 * Serializes a cache map into the app's private file area on a worker thread and reports the
 * result by local broadcast. onHandleIntent looks the map up through AudioCacheService.getCacheMap
 * with the FILENAME extra, hands it to write, and sends SAVED only when write returned without
 * throwing. The static write and buildNotification are shared with AudioCacheUpdater, and write is
 * synchronized on this class, so the two services never write at the same time.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map AudioCacheService registered under extra FILENAME to that app file, then
 * broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Differs from AudioCacheUpdater's ID, so each service keeps its own foreground notification.
	 */
	private static final int NOTIFICATION_ID = 0x5A7E;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(NOTIFICATION_ID, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		boolean saved = false;
		// A missing map throws nothing here; it just leaves saved false, so no file is touched and
		// ERROR is broadcast.
		if (cacheMap != null) {
			try {
				write(cacheMap, getFileStreamPath(filename));
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(saved
			? "ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.SAVED"
			: "ma.music.aghani.AlanWalker.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Writes through a temporary file, so a failed write leaves the old file whole. */
	static synchronized void write(AudioCacheMap cacheMap, File file) throws IOException {
		File tempFile = new File(file.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempFile));
		try {
			out.writeObject(cacheMap);
		} finally {
			out.close();
		}
		// The stream is closed before the rename in every case; if renaming fails the temporary
		// file is removed and the IOException reaches the caller.
		if (!tempFile.renameTo(file)) {
			tempFile.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	/** The notification of the cache's foreground services, on AudioCacheService's channel. */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}
}
