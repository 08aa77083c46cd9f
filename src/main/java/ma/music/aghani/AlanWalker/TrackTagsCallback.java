/*
 * Fills an Audio585518's track-info fields from a retrieved TrackInfo and the playing AudioItem,
 * then shows dialog 2. Before that it removes dialog 3 and clears the owner's metadataTask and
 * trackInfoItem references.
 */
package ma.music.aghani.AlanWalker;

/**
 * Callback for handling track information retrieved
 */
final class TrackTagsCallback implements MetadataCallback {
	AudioItem item;
	
	private Audio585518 owner;
	
	/**
	 * Constructor
	 * @param owner parent instance
	 * @param item playing item
	 */
	TrackTagsCallback(Audio585518 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo retrievedTrackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		// Show track information
		owner.trackInfoTitle = item.title;
		// Without retrieved info, artist, album and year are blanked so the previous track's
		// values are not shown.
		if(retrievedTrackInfo != null) {
			owner.trackInfoArtist = retrievedTrackInfo.artist;
			owner.trackInfoAlbum = retrievedTrackInfo.album;
			owner.trackInfoYear = retrievedTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here. Title and description always come from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position and the showingTrackInfo flag are set before showDialog(2), which
		// runs last.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
