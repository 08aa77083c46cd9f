/*
 * Fills the owner's track-info fields once metadata arrives and opens dialog 2 after removing
 * dialog 3, clearing infoTask and pendingTrackInfoItem. Title and description always come from the
 * item; a null info gives empty artist, album and year, the shoutcast text is blanked, and
 * scrolling restarts at the top.
 */
package ma.music.aghani.AlanWalker;

final class MetadataLoadCallback implements MetadataCallback {

	MetadataLoadCallback(Audio585511 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	private final Audio585511 owner;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
