package ma.music.aghani.AlanWalker;

import android.widget.Toast;

/**
 * Runnable for showing run-time errors while getting track info
 */
final class TrackInfoErrorRunnable implements Runnable {
	private Audio585518 owner;
	
	/**
	 * Constructor
	 * @param owner parent instance
	 */
	TrackInfoErrorRunnable(Audio585518 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// This touches owner's dialogs and shows a toast with owner as the Context, so it must run
		// on owner's UI thread.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
