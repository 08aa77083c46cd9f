package ma.music.aghani.AlanWalker;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio585498 activity;
    final AudioItem item;

    MetadataDownloadListener(Audio585498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A missing or bad status page keeps the uri in lastBadHtml, and every other code is ignored.
     */
    @Override
    public final void onDownloadStatus(String html, int status) {
        switch (status) {
        case MetadataFetchTask.STATUS_NO_PAGE:
            activity.lastBadHtml = html;
            break;
        case MetadataFetchTask.STATUS_BAD_PAGE:
            activity.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onSuccess(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
}
