/*
 * Deletes the file at the first path given to execute on a background thread, then hands the
 * outcome to the callback, if one was given, on the UI thread.
 */
package ma.music.aghani.AlanWalker;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the UI thread; the callback gets true when the file is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing also counts as success.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
