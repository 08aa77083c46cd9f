/*
 * Opens the owner's dialog 2 using only the item's title and description, with artist, album, year
 * and shoutcast blanked and scroll reset, after removing dialog 3. Unlike MetadataLoadCallback, it
 * leaves infoTask and pendingTrackInfoItem unchanged.
 */
package ma.music.aghani.AlanWalker;

final class TrackInfoFallback implements Runnable {

	TrackInfoFallback(Audio585511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	private final Audio585511 owner;
	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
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
