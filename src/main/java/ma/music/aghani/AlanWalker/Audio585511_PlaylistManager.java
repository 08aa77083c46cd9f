/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to listeners in the same process through LocalBroadcastManager.
 * onHandleIntent picks a branch by the intent action: load reads a file through a PlaylistLoader
 * and checks its age, expand builds a new Playlist from string-array resources on top of the
 * current one, and save writes a playlist to a named file. Progress is kept in two places: the
 * volatile status field of this instance, and a private SharedPreferences entry that the static
 * status queries read from any ContextWrapper. The static currentPlaylist is shared between
 * requests; expand and save read it, and a successful load or expand replaces it. Cancel requests
 * arrive through onStartCommand on the main thread and mark the loader or builder in use, which
 * the worker checks once the read or build returns.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio585511_PlaylistManager extends IntentService {

	/**
	 * Receivers build full action strings from this prefix, which getActionPrefix returns; for
	 * example, the loaded broadcast is the prefix followed by "broadcast.PLAYLIST_LOADED".
	 */
	private static final String ACTION_PREFIX = "ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.";

	/**
	 * Extras use their own prefix, without the class segment that the actions carry, so senders
	 * and receivers must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "ma.music.aghani.AlanWalker.PlaylistManager.";
	
	/**
	 * The preferences file holds a single "STATUS" key, so the static getters can answer without a
	 * reference to a running service.
	 */
	private static final String SHARED_PREFS_NAME = "ma.music.aghani.AlanWalker.Audio585511.PlaylistManager";
	
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    /**
     * CANCEL is handled in onStartCommand; when the same intent later reaches onHandleIntent it
     * matches no branch and does nothing.
     */
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancel; its status extra tells why, for
     * example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS    = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * onHandleIntent uses one day when this extra is absent; a value of 0 or below turns the age
     * check off, which is what createLoadIntent sends.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; IntentService stops once its queue is empty,
     * and a later start creates a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; load and save each put a new loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Only this instance reads the field; getStatus reads the preferences copy that setStatus
     * writes alongside it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing in this class sets it back to false, so after one cancel it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    
    public Audio585511_PlaylistManager() {
        super("Audio585511_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent runs only after onCreate, so every broadcast path can rely on this
        // manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Gets the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     * @param playlist new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist status
     * @param caller caller context
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key is absent. valueOf needs the stored text to match an enum
        // constant; setStatus always writes name(), so they match while the constant names stay
        // the same.
        SharedPreferences prefs = caller.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return true if current playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper caller) {
        return PlaylistStatus.EXPANDING == getStatus(caller);
    }

    /**
     * @return true if current playlist is currently loading or being expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * @return true if current playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Sets the current playlist manager status
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then the preferences; commit writes synchronously, so a
        // getStatus call made right after returns the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the given error description to listeners
     * @param filename error on filename
     * @param playlistId error on playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, such as ERROR_LOADING or CANCELLED_LOADING,
        // so receivers can tell causes apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an intent with no max-age extra is checked against 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any one of these counts: the instance flag, a cancelled loader, or a cancelled
                // builder, including one left over from an earlier expand handled by this
                // instance.
                if(cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A non-null result means loadPlaylist has already set the status to FRESH.
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sendBroadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported failure without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist; the builder copies its id, folder and
                // metadata from this reference.
                Playlist prevPlaylist = currentPlaylist,
                        playlist = null;
                if(prevPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = prevPlaylist.id;
                // Each of the four ids must name a string array; 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, filename "" gives false even with the flag set, while a missing
                // (null) filename keeps the flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the instance flag is checked here; a cancel that arrives later is seen
                // through the builder after the build.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The new builder keeps the old playlist's id and folder and copies
                        // its metadata. Only the tracks are replaced by the resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.folder);
                        if(playlistExpander != null) {
                            // All four arrays are read before any track is added, then passed to
                            // addTracks in this order.
                            String[] files = resources.getStringArray(resIdFiles),
                                     titles = resources.getStringArray(resIdTitles),
                                     descriptions = resources.getStringArray(resIdDescriptions),
                                     trackTypes = resources.getStringArray(resIdTrackTypes);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.title = prevPlaylist.title;
                            expander.author = prevPlaylist.author;
                            expander.description = prevPlaylist.description;
                            expander.category = prevPlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).
                                        build();
                        }
                    }
                }
                // The builder can be cancelled from onStartCommand or onDestroy while addTracks or
                // build is running.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null) {
                    // Set before AudioService is told, so status queries made from that callback
                    // already report EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // swapped below.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving reuses the expand filename and moves the status on to SAVING, then
                    // SAVED or ERROR_SAVING, overwriting EXPANDED.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input and saves whatever currentPlaylist
                // holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Treat onStartCommand() to allow actions like ACTION_CANCEL to be received
     * @param intent intent to process
     * @param flags flags
     * @param startId start id
     * @return command status
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be inside a read or a build, so the
                // flag and the marked loader and builder are how the worker finds out.
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels a loader or builder that is still
                // running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent as usual, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish writing; in any other state a loader that is
        // reading or writing is marked cancelled.
        if(PlaylistStatus.SAVING != status) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates a Playlist object from given filename
     * @param filename filename where to load playlist object from
     * @param maxAgeMillisecs max age for playlist in milliseconds
     * @return new playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader for each call, so a cancel always marks the one in use.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before read, so the age check measures from the start of the
                // request.
                long timeNow = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long timeDiff = timeNow - playlistLoader.timestamp;
                    // With a one-day limit and a timestamp 25 hours old, timeDiff is 90,000,000
                    // ms, over 86,400,000, so the result is STALE and null; a timestamp in the
                    // future (negative timeDiff) is also stale.
                    if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first; a
                // missing file is reported without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist to save, fails at once without touching the
        // file system.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onStartCommand and onDestroy can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the
     * given parameters.
     * @param caller caller's context
     * @param filename name of file to load
     * @return intent for the LOAD action
     * @see IntentService
     */
    static Intent createLoadIntent(Context caller, String filename) {
        // An explicit intent, so only this service receives it, with the load action set.
        Intent intent = new Intent(ACTION_LOAD, null, caller, Audio585511_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so a load started by this intent accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the broadcast action prefix string
     * @return broadcast action prefix string
     */
    public static String getActionPrefix() {
        // Receivers use this prefix to match the broadcast actions this service sends.
        return ACTION_PREFIX;
    }
}
