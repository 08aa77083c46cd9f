/*
 * One-method sink that the tag-reading tasks call when they finish.
 */
package ma.music.aghani.AlanWalker;

/** Result of AssetInfoTask and HtmlInfoTask, on the UI thread: the file's tags, or null when it has none. */
interface MetadataCallback {
    void onTrackInfo(TrackInfo info);
}
