/*
 * Passes the results of a MetadataFetchTask for one item to an Audio585518. A parsed ShoutcastInfo
 * goes with the item to showTrackInfo, and a bad or missing page is recorded in the owner's
 * lastBadHtml field.
 */
package ma.music.aghani.AlanWalker;

/**
 * Download listener for getting track information from url
 */
final class StreamInfoListener implements MetadataFetchTask.DownloadListener {
	AudioItem item;
	Audio585518 owner;
	
	/**
	 * Constructor
	 * @param owner parent instance
	 * @param item playing item
	 */
	StreamInfoListener(Audio585518 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String html, int statusCode) {
		// Only a bad or missing status page keeps the page's uri in owner.lastBadHtml. Every
		// other failure code is ignored.
		switch(statusCode) {
		case MetadataFetchTask.STATUS_BAD_PAGE:
		case MetadataFetchTask.STATUS_NO_PAGE:
			owner.lastBadHtml = html;
			break;
		}
	}
}
