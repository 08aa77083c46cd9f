package ma.music.aghani.AlanWalker;

/**
 * Passes one item's download callbacks on to its owner.
 */
final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
	
	TrackDownloadListener(Audio585511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	private final Audio585511 owner;
	private final AudioItem item;
	
	@Override
	public final void onDownloadStatus(String html, int status) {
		// Only a bad or missing status page keeps the page's uri; others are ignored.
		if (status == MetadataFetchTask.STATUS_BAD_PAGE || status == MetadataFetchTask.STATUS_NO_PAGE) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onSuccess(ShoutcastInfo s) {
		owner.showTrackInfo(item, s);
	}
	
}
