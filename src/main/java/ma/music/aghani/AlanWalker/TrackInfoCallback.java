/*
 * Handles the metadata lookup result for one item. It clears the activity's loadTask and
 * pendingTrack, fills the shared trackInfo fields from the item and the result, then shows dialog
 * 2. A null result still shows the dialog, with artist, album and year left empty.
 */
package ma.music.aghani.AlanWalker;

final class TrackInfoCallback implements MetadataCallback {
    final Audio585498 activity;
    final AudioItem item;

    TrackInfoCallback(Audio585498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blanked so a shoutcast value from an earlier item does not carry over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
