/*
 * Runnable that removes dialog 3 from the activity, then tells the user in a long toast that track
 * info could not be fetched.
 */
package ma.music.aghani.AlanWalker;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio585498 activity;

    ErrorToastRunnable(Audio585498 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
