/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package ma.music.aghani.AlanWalker;

import android.widget.Toast;

final
class TrackInfoErrorNotifier
implements Runnable {

	TrackInfoErrorNotifier(Audio585511 owner) {
		this.owner = owner;
	}
	private final Audio585511 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}

}
