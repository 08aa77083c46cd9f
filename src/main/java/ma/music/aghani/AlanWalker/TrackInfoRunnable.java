/*
 * Shows dialog 2 for an item using only its title and description. It blanks artist, album, year
 * and shoutcast so no earlier item's values remain. Unlike the callback path, it leaves loadTask
 * and pendingTrack unchanged.
 */
package ma.music.aghani.AlanWalker;

final class TrackInfoRunnable implements Runnable {
    final Audio585498 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio585498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
