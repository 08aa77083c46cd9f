package ma.music.aghani.AlanWalker;

final class TrackInfoRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    TrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with every other field blanked, and replaces
     * dialog 3 with dialog 2.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioPlayerActivity.access$5400(activity);
        AudioPlayerActivity.access$5600(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        AudioPlayerActivity.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
