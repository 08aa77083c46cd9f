/*
 * Holds the four tag strings that TrackInfoTask's ID3 readers fill in; fields that are never set
 * stay null.
 */
package ma.music.aghani.AlanWalker;

/** ID3 tags of a track: title, artist, album and year. */
class TrackInfo {
    String title, artist, album, year;
}
