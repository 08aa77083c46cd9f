package ma.music.aghani.AlanWalker;

/**
 * Runnable for asynchronously showing track information
 */
final class ShowTrackInfoRunnable implements Runnable {
	private AudioItem item;
	private Audio585518 owner;
	
	/**
	 * Constructor
	 * @param owner parent instance
	 * @param item playing item
	 */
	ShowTrackInfoRunnable(Audio585518 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Show track information
		owner.trackInfoTitle = item.title;
		// No metadata is fetched on this path, so every retrieved field is blanked. Only the
		// item's title and description are shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
