/*
 * Turns a saved cache file back into an AudioCacheMap with Java object deserialisation on the
 * IntentService worker thread. The map is handed to AudioCacheService through registerCacheMap,
 * and the outcome goes out as a local broadcast whose action suffix tells the receiver whether to
 * fetch the map.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app file named by extra FILENAME into an AudioCacheMap and registers it under that
 * name, then broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FILENAME");
		// The action stays ERROR for a null or empty filename and for any read that throws one of
		// the caught exceptions.
		String action = "ERROR";
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				action = "FILE_NOT_FOUND";
			} else {
				try {
					// Registered before LOADED goes out: the service takes the map from the registry.
					AudioCacheService.registerCacheMap(filename, read(file));
					action = "LOADED";
				} catch (IOException | ClassNotFoundException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
		Intent result = new Intent("ma.music.aghani.AlanWalker.AudioCacheLoader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is echoed even when null, so a receiver can match the reply to its request.
		result.putExtra("ma.music.aghani.AlanWalker.extra.FILENAME", filename);
		result.putExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			// Closed in finally, so the stream is released whether readObject returns or throws.
			in.close();
		}
	}
}
