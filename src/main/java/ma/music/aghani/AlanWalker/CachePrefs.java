/*
 * Answers both cache settings with constants, so each switch is always on.
 */
package ma.music.aghani.AlanWalker;

/**
 * The cache settings. The app has no settings screen and stores no key for them, and every caller
 * reads them without a Context, so they are fixed: caching is on, and entries left QUEUED are
 * downloaded again.
 */
public final class CachePrefs {
	private CachePrefs() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
