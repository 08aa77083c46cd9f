/*
 * Handles four actions sent to it as intents. LOAD reads a saved playlist and accepts it only if
 * it is young enough. EXPAND builds a larger playlist from the static currentPlaylist and four
 * string-array resources, then may save it. SAVE writes currentPlaylist to a file. CANCEL is
 * caught in onStartCommand on the main thread, where it sets flags and cancels the running loader
 * or expander; the worker checks these after each step. EXPAND and SAVE act on currentPlaylist, so
 * a LOAD or a setCurrentPlaylist call must come first. AudioService is told of each playlist that
 * is loaded or expanded.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is mirrored to shared preferences so getStatus can see it from any component, and
 * each result is sent as a local broadcast.
 */
public class Audio585498_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader hold the job in flight so the main thread can cancel it. They are
     * never cleared, so after a job ends they still refer to it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each new instance; the stored preference keeps the last status across
     * instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist is shared across service instances and is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;

    public Audio585498_PlaylistManager() {
        super("Audio585498_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is. Without this
     * extra, onHandleIntent would default to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio585498_PlaylistManager.class);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match the ones setStatus writes.
        SharedPreferences settings = context.getSharedPreferences("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING and writes nothing. A
     * successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        Intent intent;
        // SAVING is set again here, so a direct SAVE and the save after an EXPAND both show as
        // SAVING while the file is written.
        setStatus(PlaylistStatus.SAVING);
        // The saver goes into the loader field, replacing any earlier load's loader, so
        // onStartCommand and onDestroy reach it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every action and broadcast name starts with this text, so intents sent from elsewhere must
     * be built from it to match onHandleIntent.
     */
    public static String getActionPrefix() {
        return "ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.";
    }

    /**
     * The broadcast carries whatever status is current, so setStatus must run before this call.
     * The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it returns the playlist left by the last successful load or expand in any
     * instance, or null before either.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, so they still report the last status after the
     * service has stopped. A job that never ended leaves its in-progress status stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on every path except a fresh, successful load. A loader that ends cancelled or
     * failed leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader for each load; read fills in its state and timestamp.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading so that load time does not count toward the
                // age. For example, with timestamp 1000 and now 5000 the age is 4000, which a
                // one-day max accepts. A timestamp after now gives a negative age, which is STALE
                // whenever max age is positive.
                long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long loadedAge = now - this.loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (loadedAge >= 0 && loadedAge <= maxAgeMillisecs)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets a caller install a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call made right afterwards already sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load that is still loading or saving is
        // marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isLoading() || this.loader.isWriting()) {
                // The state is written directly; a loader between steps sees CANCELLED when it
                // next checks.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Only an expander that has not finished is cancelled; one that has finished keeps its
        // result.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename check, so an empty name shows LOADING
                // briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86400000 ms, which is 24
                // hours.
                long maxAgeMillisecs = intent.getLongExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent broadcast;
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns and wins over a playlist that
                // loaded successfully.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The current playlist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader ended cancelled or failed.
                    broadcast.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is stored before currentPlaylist is checked, so a missing playlist
                // shows EXPANDING and then ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is kept so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;
                    // All four resource ids are needed because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME");
                    // A save happens only when the flag is set and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // The cancelled flag is checked only once, before building. A cancel that
                    // comes during the build is seen through expander.isCancelled afterwards.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // The builder constructor takes only id and folder, so the other
                                // playlist-level fields are copied here.
                                builder.description = playlist.description;
                                builder.artwork = playlist.artwork;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expanded);
                        intent = new Intent();
                        intent.setAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expanded;
                        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent);
                        // After the save, the save status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveToFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist makes savePlaylist report ERROR_SAVING with the requested
                // filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a job that
        // is already running. The cancelled flag stays set for the life of this instance. The
        // CANCEL intent is still queued and does nothing in onHandleIntent.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // The flag is set first so that onHandleIntent's checks see it even when no loader or
            // expander exists yet.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf requests the stop, and onDestroy then cancels anything still loading or
            // expanding.
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent, CANCEL included, where it matches
        // the empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
