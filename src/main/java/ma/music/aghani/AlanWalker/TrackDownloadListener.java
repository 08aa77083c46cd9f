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
		// Only statuses -3 and -1 keep the page's uri; others are ignored.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onSuccess(ShoutcastInfo s) {
		owner.showTrackInfo(item, s);
	}
	
}
