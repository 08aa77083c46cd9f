/*
 * Enum whose two constants select the podcast playback path.
 */
package ma.music.aghani.AlanWalker;

/** How podcast episodes are played: streamed from the network or from a downloaded file. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
