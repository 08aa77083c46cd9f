package ma.music.aghani.AlanWalker;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio585498 activity;
    final AudioItem item;

    MetadataDownloadListener(Audio585498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Codes -1 and -3 keep the uri in lastBadHtml, and every other code is ignored.
     */
    @Override
    public final void onDownloadStatus(String html, int status) {
        switch (status) {
        case -1:
            activity.lastBadHtml = html;
            break;
        case -3:
            activity.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onSuccess(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
}
