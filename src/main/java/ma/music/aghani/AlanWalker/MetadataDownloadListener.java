package ma.music.aghani.AlanWalker;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    MetadataDownloadListener(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Codes -1 and -3 keep the text in lastBadHtml, and every other code is ignored.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -1:
            activity.lastBadHtml = s;
            break;
        case -3:
            activity.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onSuccess(ShoutcastInfo sInfo) {
        AudioPlayerActivity.access$3300(activity, item, sInfo);
    }
}
