/*
 * Lists the states a playlist manager's last job can be in, from loading through expanding to
 * saving, each with its error and cancellation.
 */
package ma.music.aghani.AlanWalker;

/**
 * State of a playlist manager's last job. Its name() is kept in the manager's preferences under
 * "STATUS" and sent in the STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
