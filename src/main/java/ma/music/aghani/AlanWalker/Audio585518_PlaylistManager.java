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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background without blocking the UI thread.<br />
 * It keeps the current status of the last request in its {@link #status} variable
 * and also stores it in {@link android.content.SharedPreferences}, so that it can be queried from other components.
 */
public class Audio585518_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so the four fields are volatile to make a cancel visible to the running request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* Used to send local broadcasts about the progress of the requests */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the static accessors and AudioService reach it without a service instance, and it
     * outlives a single run of the service within the process.
     */
    private static Playlist currentPlaylist;


    /**
     * Actions, action prefix and extras
     */

    private static final String ACTION_PREFIX = "ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "ma.music.aghani.AlanWalker.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


    /* SharedPreferences file and key holding the service's status */
    private static final String SP_FILE = "ma.music.aghani.AlanWalker.Audio585518.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    public Audio585518_PlaylistManager() {
        super("Audio585518_PlaylistManager");
    }


    /**
     * Builds and returns the intent to load the given filename
     * @param context The context from which the intent is built
     * @param filename The filename of the playlist to load
     * @return The intent
     */
    static Intent createLoadIntent(Context context,
                                   String  filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio585518_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so the one-day default in onHandleIntent applies
        // only to intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns the service's action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from local storage.<br />
     * If a positive max age is specified, we refuse to load the playlist if it is older, "age" being the difference between the current time and the time at which the playlist was last saved.
     * @param filename The filename of the playlist
     * @param maxAgeMilliseconds The maximum "age" of the playlist to be accepted.
     * @return The playlist, or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(String filename,
                                  long   maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        PlaylistStatus newStatus = null;
        boolean savePlaylist = false;

        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the playlist's
                // age.
                long timeNow = System.currentTimeMillis();
                loader.read(this, filename);

                // Returns null without touching the status, so it stays as the caller set it,
                // usually LOADING.
                if (loader.isCancelled() || loader.isFailed())
                    return result;

                /* If we're older than maxAgeMilliseconds, we're too old, don't load! */
                long ageOfPlaylist = timeNow - loader.timestamp;

                // A positive max age makes a playlist saved too long ago STALE. With one day
                // (86,400,000 ms), a playlist saved 25 hours ago has age 90,000,000 and is
                // refused. A negative age, meaning a save time after the current time, is also
                // STALE. A max age of 0 or less skips this check.
                if (maxAgeMilliseconds > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliseconds))
                    newStatus = PlaylistStatus.STALE;
                else {
                    result = loader.readPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    savePlaylist = true;
                }
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);

            // AudioService is told only after a FRESH load, and only after the new status is
            // stored.
            if (savePlaylist)
                AudioService.onPlaylistLoaded(result);
        }

        return result;
    }

    /**
     * Synchronously queries the current PlaylistManager service's status.
     * @param context The context used to get access to the SharedPreferences.
     * @return The current status of the playlist manager.<br />
     *         {@link PlaylistStatus#UNKNOWN} if the status is not yet available
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(SP_STATUS))
            result = PlaylistStatus.valueOf(sp.getString(SP_STATUS, /* default value */ PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Broadcasts a message with the given extra data to notify listeners that there was an error
     * @param filename The filename of the playlist (may be null)
     * @param playlistId The playlist ID (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so setStatus must run before every
        // broadcastError call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the given playlist as the current playlist.
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to disk.
     * @param playlist The playlist
     * @param filename The filename in which the given playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected before the status becomes SAVING, so listeners get
        // ERROR_SAVING and no SAVED broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistID */ null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader, so onDestroy and a cancel act on this save loader. onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        /* Save the playlist */
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistID */ null);
        }
    }

    /**
     * Sets the given status and stores it in the SharedPreferences.
     * @param newStatus The new status of the PlaylistManager service
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(SP_STATUS, newStatus.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value once this returns. Blocking is acceptable because setStatus runs on
                // the worker thread or in onDestroy.
                editor.commit();
            }
        }
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the service is currently expanding a playlist
     * @param context The context used to get access to the current Status
     * @return true if it is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a playlist is currently being loaded or expanded
     * @param context The context used to get the playlist manager's current status
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist is currently being saved or expanded
     * @param context The context used to get the playlist manager's current status
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }






    /* Basic IntentService methods */


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel a running load unless a save is in progress */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS is 86,400,000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS); /* By default max age is 1 day */

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlistID */ null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Checked after loading because a cancel can arrive from the main thread while
                // reading. Any cancelled loader or builder turns the result into
                // CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlistID */ null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        /* Notify that playlist is loaded and there's data to show */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /* Set the current playlist */
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes one read of the static field so the whole expand works on the same
                // playlist, even if it is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;

                if (playlist != null) {
                    final String id = playlist.id;
                    // A missing resource id defaults to 0, so callers must supply all four ids for
                    // the arrays below to be read.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean savePlaylistFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename */ null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (builder != null) {
                                final String[] files = resources.getStringArray(resIdFiles);
                                final String[] titles = resources.getStringArray(resIdTitles);
                                final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                final String[] trackTypes   = resources.getStringArray(resIdTrackTypes);

                                /* Copy data from current playlist to the new one */
                                builder.title = playlist.title;
                                builder.version = playlist.version;
                                builder.description = playlist.description;
                                builder.tracks = playlist.tracks;

                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel is reported even if build() returned
                    // a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename */ null, id);
                        return;
                    }

                    if (newPlaylist != null) {
                        // Status is EXPANDED before the broadcast; a following save moves it on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            /* Notify that current playlist has been expanded */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            /* Set the current playlist, which is now an expanded playlist */
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylistFile)
                            savePlaylist(newPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(/* filename */ null, id);
                    }
                }
                else {
                    // No current playlist means there is nothing to expand, so neither filename
                    // nor id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, /* id */ null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set before reading the filename so isSavingOrExpanding is already true when
                // savePlaylist starts.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;

        // IntentService hands intents to onHandleIntent one at a time, so a queued cancel would
        // only run after the current load or expand ends. Handling it here on the main thread lets
        // it reach the running loader or builder.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (builder != null)
                builder.cancel();

            // Stopping the service leads to onDestroy, which cancels again any loader or builder
            // still busy.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
