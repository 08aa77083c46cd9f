/*
 * Loads, expands and saves one shared playlist by handling intents one at a time on the
 * IntentService worker thread, while a cancel intent is acted on immediately in onStartCommand on
 * the main thread. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so static helpers can query it from any context without a service instance.
 * Results go out as LocalBroadcastManager broadcasts carrying the filename and playlist id. The
 * static loadedPlaylist ties the actions together: load sets it, expand reads and replaces it, and
 * save writes it, so expand and save need a prior successful load or a setLoadedPlaylist call.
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

public class Audio585507_PlaylistManager extends IntentService {
   /**
    * Action names use this prefix while extras use EXTRA_PREFIX, which differs from it, so senders
    * and receivers must use these exact constants.
    */
   private final static String ACTION_PREFIX = "ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.";
   private final static String PREFS_NAME = "ma.music.aghani.AlanWalker.Audio585507.PlaylistManager";
   private final static String STATUS_PREF = "STATUS";
   private final static String EXTRA_PREFIX = "ma.music.aghani.AlanWalker.PlaylistManager.";
   
   private final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }
   
   private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   private final static String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
   private final static String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
   private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   private final static String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   
   private final static String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   private final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   
   private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   private final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

   private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private final static String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   /**
    * Static, so the last loaded or expanded playlist outlives a single service instance for as
    * long as the process lives.
    */
   private static Playlist loadedPlaylist;

   /**
    * Volatile because onStartCommand and onDestroy on the main thread read and change these while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader storage;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;

   	
	/**
	 * Returns the playlist only when the read succeeds and the file is fresh enough; every other
	 * path returns null, with status set to NOT_FOUND, ERROR_LOADING or STALE, or left as the
	 * caller set it when the read was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null) {
			try {
				long start = System.currentTimeMillis();
				storage.read(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Age is measured from when the read started; for example, with a one-day
					// maxAgeMsec of 86400000, a file stamped two days earlier gives 172800000 and
					// is STALE.
					long age = start - storage.timestamp;
					// A maxAgeMsec of zero or less turns the age check off; a negative age,
					// meaning a timestamp later than the read, counts as stale.
					if (maxAgeMsec <= 0 || (age >= 0 && age <= maxAgeMsec)) {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
    * Reads the persisted status rather than the instance field, so callers outside the service see
    * the last value committed by setStatus; a stored name that is not a PlaylistStatus constant
    * makes valueOf throw.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(STATUS_PREF)) {
            String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
         }
      }
      return status;
   }

   public Audio585507_PlaylistManager() {
      super("Audio585507_PlaylistManager");
   }
   

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio585507_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // A max age of 0 disables the freshness check, so any readable file is accepted; an intent
      // without this extra would use the one-day default instead.
      intent.putExtra(EXTRA_MAX_AGE, 0L);
      return intent;
   }
   
   /**
    * Reports the current status field, so callers must call setStatus first; a null filename or id
    * is left out of the broadcast.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null) {
         broadcast.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcast);
   }
   
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(STATUS_PREF, status.name());
            // commit writes synchronously, so a getStatus call made right after this returns
            // already sees the new value.
            editor.commit();
         }
      }
   }
   
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }
   
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * These helpers answer from the persisted status, not from a running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; any other load or write is marked cancelled, and the
      // expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if (storage != null) {
            if (storage.isLoading() || storage.isWriting()) {
               storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
        	 Playlist playlist;
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            playlist = null;
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked after the read, because onStartCommand can set any of
               // these flags while loadPlaylist is still running.
               if (cancelled 
                     || (storage != null && storage.isCancelled()) 
                     || (expander != null && expander.isCancelled())) 
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {  
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The shared playlist is replaced only on a successful load; on cancel or
                     // failure the previous one stays.
                     loadedPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcast);
                  } 
         }
               else {
                  Intent broadcast = new Intent();
                  broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here status holds why nothing was loaded, such as STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcast);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String filename;
            final Playlist inputPlaylist = loadedPlaylist;
            if (inputPlaylist != null) {
               final String inputPlaylistId = inputPlaylist.id;
               Playlist playlist = null;
               // All four resource ids must be supplied, because a missing extra gives 0 and
               // getStringArray then throws Resources.NotFoundException.
               final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename disables the save; a null filename still enables it, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean save = 
                     !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
               
               if (cancelled) {                  
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPlaylist.id);
                  return;
               } else if (inputPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The builder keeps the input playlist's id and folder and copies its author,
                     // location, artwork and description before adding tracks from the four
                     // parallel arrays.
                     expander = new Playlist.PlaylistBuilder(
                           inputPlaylist.id, inputPlaylist.folder
                     );
                     if (expander != null) {
                        String[] files = resources.getStringArray(fileRes);
                        String[] titles = resources.getStringArray(titleRes);
                        String[] descs = resources.getStringArray(descRes);
                        String[] trackTypes = resources.getStringArray(trackTypeRes);
                        expander.author = inputPlaylist.author;
                        expander.location = inputPlaylist.location;
                        expander.artwork = inputPlaylist.artwork;
                        expander.description = inputPlaylist.description;
                        playlist = 
                              expander.addTracks(files, titles, descs, trackTypes).build();
                     } 
                  }
               }
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inputPlaylistId);
               }
               else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // Receives the expanded playlist; loadedPlaylist is replaced only below.
                  AudioService.onPlaylistExpanded(playlist);
                  
                  if (playlist != null) {  
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcast);
                  } 
                  // Saving runs after the expanded broadcast, so the persisted status then moves
                  // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  if (save) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, inputPlaylistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds right now; if nothing was loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            //Cancellation is handled in onStartCommand
         }
      }
      
   }
   
   /**
    * Error broadcasts from here carry the filename but no playlist id; a successful save
    * broadcasts PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Keeping the writer in storage lets onStartCommand cancel it, while onDestroy leaves it
         // alone because status is SAVING.
         storage = new Playlist.PlaylistLoader(playlist);
         if (storage != null) {
            try {
               storage.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction(ACTION_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(broadcast);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
 
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId){
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (storage != null) {
               storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         } 
      }
      // The cancel intent is still queued, and it then reaches onHandleIntent, where it does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
  }
   
}
