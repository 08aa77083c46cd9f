package ma.music.aghani.AlanWalker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the control-bar buttons and the PlaylistAdapter row-click and
 * context-menu callbacks, so the adapter built in refreshList reports row taps to onItemClick and
 * long-press menus to onCreateContextMenu.
 */
public class Audio585511 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Resource id of the app name, resolved once in onCreate. Both share paths use it to build the
     * fallback text when no track title is available.
     */
    int appNameId = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live ScrollView, and onPrepareDialog scrolls back to it after layout, so the dialog keeps
     * its place across rotation. showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo writes them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background task running for the progress dialog. Cancelling that dialog, showTrackInfo
     * and onDestroy each clear it, so at most one fetch is tracked at a time.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and a non-null value
     * in onCreate marks that a fetch was interrupted. That makes the playlist load there use a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Read by isDifferentFromLastBad. When it equals a live item's uri, the metadata fetch is
     * skipped and the info dialog opens with empty metadata. It is volatile, so a write from a
     * worker thread is seen by the main thread, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and the "material" tag.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * The list being shown. It is replaced when the manager delivers a loaded or expanded
     * playlist, and replaced by the service's own instance when the service already holds the same
     * playlist on connect. It can be null until one of those paths runs.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * Copy of the text last written to the title view, kept even when the view is missing. Several
     * places compare it with the no_track string so that "No track" is not overwritten by a blank
     * title. It is saved and restored with the instance state.
     */
    private String statusText;
    private int swatchColor;
    /**
     * A request code and list position waiting for a permission result. -1 in either field means
     * nothing is pending. They survive the round trip to the system write-settings screen so
     * onActivityResult can continue the request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Tints for the controls. applyThemeColors sets activeColor from the toolbar text colour and
     * inactiveColor from the theme's secondary colour. The shuffle and repeat icons use
     * inactiveColor when their mode is off and activeColor when it is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass never outlives the started state.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheApi cacheApi;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Each flag gates both adding a context-menu entry and acting on it, so turning one off hides
     * the entry and also ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean showShareItem = true;

    /**
     * Toggled by the blinker runnable on each tick to alternate the current-time label between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshList or
     * onServiceConnected consumes it once, whichever first has both a playlist and a service, and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the track resource arrays need the playlist manager to expand them. It picks the
     * load path in onCreate, makes onStop save the playlist, and makes onRestart re-sync. It is
     * kept in the saved state so a recreated screen skips the check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the Refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
     * starts the animation when it finds the flag set.
     */
    private boolean progressStarted;
    private boolean retainedInstance;
    /**
     * When true, refreshList or the service connection plays track 0. onCreate resets it to false,
     * and both consumers clear it after use.
     */
    private boolean autoPlayFirst;
    boolean showingTrackInfo;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible message instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Root of the track info layout, inflated when dialog 2 is created and filled on each
     * onPrepareDialog. It is null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * background fetch callbacks run on the UI thread where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout to the base class, which calls this hook to set the
        // screen content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives local playback broadcasts from AudioService and updates the seek bar, time labels,
     * title and play/pause buttons. Events are dropped when the service holds another playlist, so
     * a different list's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to events for this activity's playlist
            if (!isPlaylistPlaying()) {
                return;
            }
            // valueOf throws if the STATE extra is missing or names no PlayerState constant, so
            // the service must send a constant's exact name.
            if ("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.STATE");
                intent.getIntExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it currently reads "No track". That
                        // message stays so an empty list keeps telling the user why nothing is
                        // playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes from the service directly, because the
                        // now-playing text may not have arrived yet.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        isProgressEnabled();
                        // updatePlaybackUi sets the seek bar maximum to the track duration and,
                        // since the service is playing, schedules the one-second progressRunnable
                        // that keeps the bar moving between POSITION_CHANGED broadcasts.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker flashes the current-time label. The Stopped,
                        // Preparing and Playing cases call stopBlinking, which ends it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The currently playing track is highlighted in the list, so update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar position
                if (seekBar != null) {
                    // The position uses the same units as getDuration, which updatePlaybackUi set
                    // as the seek bar maximum, so the bar and the formatted time stay in step. A
                    // missing extra reads as 0.
                    int position = intent.getIntExtra("ma.music.aghani.AlanWalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isLoggingEnabled();
                }

            } else if ("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                // Update the track title
                String nowPlaying = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows "No track". Otherwise a stopped
                // service blanks the title, unless the title already reads "No track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // Set blank if stopped, except preserve "No track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);

            } else if ("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("ma.music.aghani.AlanWalker.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String errorMessage = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Picks up PlaylistManager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it asks whether the service
                // is idle or holding the old list. Only in that case does the new list go to the
                // service; a service playing another screen's list is left alone.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Read from preferences before the field changes, because the loaded playlist
                // carries the modes it was saved with, and the user's current choice must win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio585511_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Don't overwrite the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist copies the service's current track position and player state
                    // into the new list before it is shown, so the highlighted row matches what is
                    // actually playing.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged playlist back through the manager so the saved file
                    // reflects the current modes and position.
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every hand-off of a playlist to the service resets startIndex to 0 right
                        // after setPlaylist.
                        audioService.startIndex = 0;
                    }
                    isProgressEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isAutoStartEnabled();
                }
            } else if ("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is expanded from the resource arrays. That
                // later produces a PLAYLIST_EXPANDED broadcast handled below.
                expandPlaylist();
            } else if ("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED case, minus the save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean updatePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio585511_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Don't overwrite the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                // Runs even when the manager returned no playlist, so the Refresh spinner cannot
                // stay on after an expand finishes.
                stopRefreshAnimation();
            } else if ("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a STATUS name that is not a PlaylistStatus constant. A
                    // missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item with its cache entry: it unpins entries
     * whose file is gone, pins downloaded files that exist, queues automatic downloads, and sets
     * the playing, streaming or paused state of the current item. It returns Boolean.TRUE when any
     * entry changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio585511 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per pass. With caching disabled, fileExists
                // is false for every entry, so each pinned entry is unpinned and each downloaded
                // one is reset to NONE.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Current-item and playing-state work applies only when the service holds this
                    // same playlist. The else branch further down does only the pin checks when no
                    // service is bound.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing a different playlist, AudioItem.empty() stands in
                    // for the current item, so no row here is treated as current.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The cancel check sits in the loop condition, so cancel(true) from onStop
                    // ends the pass at the next item instead of finishing the whole list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentPlaylistItem = item.matches(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Pinned entries only lose their pin when the file is missing. A
                                // present file leaves the entry untouched and does not set result.
                                if (cacheItem.pinned) {
                                    // Unpin the item if its file is missing
                                    boolean fileExists = cachingEnabled &&
                                            activity.cachedFileExists(cacheItem.cacheFile);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled &&
                                            activity.cachedFileExists(cacheItem.cacheFile);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Automatic download applies only to queued entries that are
                                // cacheable and not a live stream, because a live source has no
                                // finished file to store.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Example: the list is A, B, C, the service plays B, and C's
                                    // entry still says PLAYING from an earlier session. C is not
                                    // the current item, so it is set to STOPPED and the row stops
                                    // showing as active.
                                    if (!isSamePlaylist || !isCurrentPlaylistItem) {
                                        // Not the current song, don't allow state to remain
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Runs for the current item whether or not it is cached. Streaming
                            // playback maps to STREAMING and local playback to PLAYING, while a
                            // stopped service leaves the entry unchanged.
                            if (isSamePlaylist && isCurrentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is bound, so no item can be current. Only the pin and download
                    // checks run.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean fileExists;
                                if (cacheItem.pinned) {
                                    fileExists = cachingEnabled &&
                                            activity.cachedFileExists(cacheItem.cacheFile);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = cachingEnabled &&
                                            activity.cachedFileExists(cacheItem.cacheFile);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified here. A
            // cancelled task skips the redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves a cache entry's stored file name through the cache service. It gives false when the
     * service is not bound or the name is null or empty, so a missing service counts as a missing
     * file.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Start lifecycle methods
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps are: inflate the controls stub, wire the buttons and list, restore the saved
        // state, pick the playlist source, then load ads, record the display rotation and apply
        // colours. Buttons must be wired after the stub is inflated because they live in the
        // inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585511_activity_title);
        // Inflate views
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let these references be filled lazily elsewhere, for example by
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize it, so
        // notifyDataSetChanged calls from the receivers and the cache task do not trigger a full
        // relayout of the list's bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }
        // Set when a track-info fetch was interrupted by recreation, which makes the playlist load
        // below accept no cached age.
        boolean newTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                newTask = true;
            }

            // Restore these in case the orientation changed while on the Track Info screen
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects, so the bar does
            // not flash "No track" after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is an optional index from the launcher. The default -1 means nothing plays
        // automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, this screen decides the source. Expandable arrays go through
        // the manager; fixed arrays are built here synchronously and shown at once.
        if (!Audio585511_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585511_track_types,
                    R.array.Audio585511_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old. A maximum age of 0 is passed
                // instead while track info is on screen or a track-info fetch survived a
                // configuration change.
                loadPlaylist(!showingTrackInfo && !newTask ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            } else {
                // Non-expandable path: the track resource arrays are turned into a playlist
                // directly. The id is the class name, the same on every instance of this screen,
                // and the folder is the asset sub-folder used later when opening asset tracks.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio585511/playlist_1022276_532887_585511";
                Playlist.PlaylistBuilder trackBuilder = builder.setFromResources(this,
                        R.array.Audio585511_track_files,
                        R.array.Audio585511_track_titles,
                        R.array.Audio585511_track_descriptions,
                        R.array.Audio585511_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Make sure the playlist expandable flag is set
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585511_track_types,
                        R.array.Audio585511_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Re-shows the Refresh spinner for an expand that was running before recreation. If
            // the menu is not built yet, the request is deferred through progressStarted.
            if (Audio585511_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once per creation.
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes this first call read the text colour from the toolbar theme instead of
        // using a given colour.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected void onStart() {
        // playerType is refreshed first. The bind is skipped when a bind is already complete or in
        // flight, so repeated starts do not stack bindings.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("ma.music.aghani.AlanWalker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback fills
            // audioService and brings the UI in line with it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so each start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("ma.music.aghani.AlanWalker.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Called before the service connects, so it usually shows the idle "No track" state.
        // onServiceConnected calls it again once audioService is available.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-synced on restart. An expanded result is re-expanded,
        // and a saved one is reloaded with a maximum age of one day.
        if (playlistExpandable) {
            AdLoader.resume();

            // Example: if the manager last expanded the list, it is expanded again to pick up
            // changes. If it last saved, the saved file is reloaded.
            PlaylistStatus status = Audio585511_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and current track for refreshList to restore.
        // retainedInstance is reset because a retained configuration is only meaningful until the
        // next pause.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys here must match those read in onCreate. A missing GettingTrackInfo key reads
        // back as null, which means no fetch was pending.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last recorded value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained for a configuration change.
        // onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on the way out, unless the manager is busy saving or expanding,
        // since that work will produce its own saved copy.
        if (playlistExpandable && !Audio585511_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The connection is unbound whether or not the bind completed. serviceBinding is reset with
        // it so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again. setTrackTitleText and
        // the Stopped handler re-find them on demand.
        trackTitleView = null;
        seekBar = null;
        // The refresh spinner is cleared on stop. onCreate restarts it if an expand is still
        // running when the screen comes back.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585511_activity_title);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch so its callback does not post dialogs to a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // The paused-time blink would go on posting to this finished activity.
        blinker.stop();
        // audioService is dropped before super.onDestroy, so late callbacks that check it see no
        // service.
        audioService = null;
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // End lifecycle methods
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one passed when opening the system write-settings screen. If the
        // user granted write access there, the waiting request continues to the storage-permission
        // step with the saved code and position. Otherwise the pending request is abandoned.
        switch (requestCode) {
            case 50:
                // Write settings
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step for setting a sound when the app cannot write system settings. The request is
     * stored, then a confirmation dialog is shown. OK opens the system write-settings screen for
     * this package, and onActivityResult continues from there. Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ma.music.aghani.AlanWalker"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones used by the context menu for ringtone, notification and
        // alarm. The sound is applied only on a grant. Any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every result, granted or not, so a later permission result cannot act on a
        // stale position.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Second step of the sound-setting chain. When storage access is missing, it either explains
     * first and requests on OK, or requests directly, and the result arrives in
     * onRequestPermissionsResult. When access is already granted, the sound is applied immediately
     * for codes 1 to 3 and the pending state is cleared. The request code doubles as the
     * permission request code.
     */
    private void requestStoragePermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; request the permission once the user has confirmed
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission, and process the result in onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audio585511.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks are made in this order: external storage mounted, playlist present, position valid,
     * track not a live stream, and for ringtones only, the device has telephony. Each failure
     * shows its own long toast. When all pass, SetRingtoneService is started with the item, the
     * playlist's asset folder and the sound type.
     */
    private void setRingtoneOfType(int index, int which) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index gives a null item, which is reported as an unreadable
                // selection rather than throwing.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(which)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean proceed = true;
                        // Ringtones can only be set on telephony devices
                        if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            proceed = false;
                        }
                        if (proceed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(which)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies the active and inactive tints to the control bar. Play, pause, previous, next and
     * the time and title text get activeColor; the shuffle and repeat indicators get inactiveColor
     * as their base state.
     */
    private void applyThemeColors(int color) {
        int theme;

        // Color.WHITE means "no colour supplied" here. A real white text colour passed from
        // onToolbarSwatchReady is treated the same way and replaced by the toolbar theme's colour.
        // If the toolbar theme resolves to 0, activeColor keeps its previous value.
        if (color == Color.WHITE) {
            theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Toolbar text color
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeWrapper(this, theme));
                // When the toolbar theme resolves to 0, this assignment is skipped and activeColor
                // keeps its previous value, which on the first call is the field's initial value.
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        // Toolbar background tint
        theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The secondary colour is derived from the theme together with activeColor. Without a
            // toolbar theme, inactiveColor equals activeColor and the indicators look the same on
            // and off.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, theme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share item, if enabled
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists. refreshMenuItem holds it so start and
        // stop of the spinner can swap its action view, and an animation requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Remove "Refresh"
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks in the shuffle and repeat submenus are taken from the saved modes each time
        // the menu opens, so they follow changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        submenu.findItem(R.id.shuffle_mode_off) :
                        submenu.findItem(R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode not listed below checks the Off item.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Return true if handled
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the manager rebuilds the list, so
                // refreshList can restore it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle the playlist, including if audioService is running
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Return to unshuffled playlist state
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Return to no repeat state
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent as an intent to the service's own class, so the
                    // service handles it in its command path rather than through a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text is built in this order: the service's current title plus the link
                // uri, then the playlist's current item, then the app name fallback when both
                // are empty.
                String itemTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currItemTitle = audioService.getTrackTitle();
                    if (currItemTitle != null && currItemTitle.length() > 0 &&
                            !currItemTitle.equals(getString(R.string.no_track))) {
                        // Example: the service plays "Song" and its item has a URL label, so the
                        // text is listening_to formatted with "Song", followed by a space and the
                        // item's uri.
                        itemTitle = getString(R.string.listening_to, currItemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrlLabel()) {
                            if (itemTitle.length() > 0) {
                                itemTitle += " ";
                            }
                            itemTitle += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemTitle = buildTrackLabel(playlist.getCurrentItem());
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
        }

            if (!handled) {
                if (super.onOptionsItemSelected(item)) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields on every show. For each of artist, album,
        // year, metadata and description, the heading, divider and text are shown only when the
        // text is non-empty and hidden otherwise. Every view lookup is null-checked.
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the title
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // A missing title shows the track_has_no_title string, so the dialog
                            // never has a blank heading.
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the freshly set description
                                // has been laid out. Scrolling at once would be limited by the old
                                // content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Start the task that actually gets the track info
                final AudioItem item = pendingTrackInfoItem;
                // Three fetch paths: a non-live asset reads its file descriptor through
                // AssetInfoTask, a non-live remote item goes to HtmlInfoTask, and a live stream
                // goes to MetadataFetchTask unless its uri is the last bad one. Each records
                // infoTask so cancelling the progress dialog can stop it.
                if (item != null) {
                    if (!item.source.isLive()) {
                        pendingTrackInfoItem = item;
                        MetadataCallback listener = new MetadataLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String folder = playlist.folder;
                                // Asset tracks sit in the playlist's folder. Example: folder
                                // "Audio585511/playlist_1022276_532887_585511" and uri "track.mp3"
                                // open the asset at the folder, a slash, and "track.mp3". With no
                                // folder, the uri is used alone.
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + item.uri :
                                        item.uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the fetch state and posts
                                // TrackInfoFallback with the item, so the progress dialog is
                                // handled on the main thread instead of being left up.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        }
                    } else if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        // Used for both Shoutcast and online cast metadata
                        MetadataFetchTask.DownloadListener metadataListener = new TrackDownloadListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // The uri matches the last bad source, so no request is made and the info
                        // dialog opens at once with empty metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    if (handler != null) {
                        // No item was pending, for example after the fetch state was cleared, so
                        // an error notifier is posted instead.
                        handler.post(new TrackInfoErrorNotifier(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info view and 3 is an indeterminate progress dialog
        // shown while info is fetched. Any other id is left to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates a fresh one. If no task is running,
                        // the dialog is left as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id, which onContextItemSelected reads back.
        // The group id picks the action: 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag, because setRingtoneOfType
            // refuses ringtones on devices without a phone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id carries the row position set when the menu was built. -1 or an unknown group
        // falls through to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem selectedItem;
            String title;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // item. The item is stored first because that is where the fetch reads
                            // it.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                case 15:
                    // Play or resume track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    // Pause track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 17:
                    // Stop track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 18:
                    // Restart track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    // Download now
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Download applies only to cacheable, non-live items. Without a bound
                            // cache service, the DOWNLOAD action is started as an intent without
                            // autoplay.
                            if (selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 11: {
                    // Download and play
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                                // Download-and-play packs a play intent for the service, with the
                                // track index, playlist id, manager action prefix and optional
                                // title, into a PendingIntent. The cache service fires it once the
                                // file is ready. The play intent carries its own PendingIntent
                                // that reloads the saved playlist first.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist chosenPlaylist = playlist;
                                String trackTitle = selectedItem.title;
                                Intent audioIntent = new Intent("ma.music.aghani.AlanWalker.audio.action.PLAY", null,
                                        this, AudioService.class);
                                audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                                if (chosenPlaylist != null) {
                                    audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_ID",
                                            chosenPlaylist.id);
                                }
                                audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio585511_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Audio585511_PlaylistManager.
                                        createLoadIntent(this, "Audio585511_playlist.json");
                                // This takes its own request code, separate from requestCode, so
                                // the load callback and the play intent never share a code.
                                PendingIntent playlistCallback = PendingIntent.getService(this,
                                        RequestCodeGenerator.next(),
                                        loadIntent,
                                        0);
                                audioIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_LOAD_INTENT",
                                        playlistCallback);
                                // With flags 0, getService returns any existing PendingIntent
                                // whose request code and intent match, and it keeps that intent's
                                // old extras. A fresh code from RequestCodeGenerator.next() makes this
                                // call's TRACK_INDEX and TITLE extras take effect.
                                PendingIntent autoPlay = PendingIntent.getService(this,
                                        requestCode,
                                        audioIntent,
                                        0);

                                if (autoPlay != null) {
                                    // A null autoPlay aborts with a toast. Otherwise the download
                                    // is asked for with autoplay, either directly or through an
                                    // AUTOPLAY intent to the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, autoPlay);
                                    } else {
                                        Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", true);
                                        intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT", autoPlay);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancel needs a bound cache service. Without one the selection is handled
                        // but nothing happens.
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Delete goes through the bound cache service when available,
                            // otherwise through a DELETE intent, so it works before the cache
                            // connection exists.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 4: {
                    // Share track
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                title = buildTrackLabel(selectedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A white swatch counts as no swatch, so the controls keep whatever background they
        // already had.
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // The text colour always goes through applyThemeColors. A white value there is replaced by
        // the toolbar theme's foreground colour.
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
        public String[] getParentClassNamesArray() {
            // Returns the class names from the activity_000_classes array resource.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides reachability for this activity with the "material"
        // tag.
        return parentChecker.isReachable(this, "material");
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            // Uses the activity-private preferences from getPreferences, not getPrefs. refreshList
            // reads listIndex back to scroll the list, and the player state and current track are
            // stored only when a playlist exists.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its player state. The receivers
     * and controls use it to tell this list's playback apart from another list's.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both click and context-menu
        // listener. Later calls only swap the playlist, so the RecyclerView keeps its adapter and
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio585511));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Restores the first fully visible row saved by savePlaybackState, or 0 when
                // nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSamePlaylist) because && binds tighter
                // than ||. Example: the service paused on this same list does not restart; paused
                // on another list or stopped, the requested track plays.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // With no autoplay index and autoPlayFirst false, nothing more is done, so a
                    // plain refresh never starts playback.
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Copies the position of the service's current track into the new playlist and hands it to the service
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // isIdentical() is given the playlist field, not newPlaylist. Every caller assigns the
                // field first, so both refer to the same list. If the service already matches, the
                // index search below is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item it is
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not contain, including -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the list so rows can show playing or
                // paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the local playlist first, and the row's item is then read from
            // the adapter. Playback is sent only when that row exists and a service is bound.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Hands over this playlist on every play. The TRACK_INDEX extra tells the service
            // which row to start.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", index);

            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI. When bound, the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index. Without a playlist, index 0 is
                    // sent.
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only the local current index moves and the list redraws, so the highlight
                // changes without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffled, with a toast naming the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle the playlist, including if audioService is running
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Return to unshuffled playlist state
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
                // for each step.
                switch (repeatMode) {
                    case OFF:
                        // Repeat current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Return to not repeating
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Builds the share text for an item. A titled item gets its album, artist and year in
     * parentheses, joined by commas and skipping empty parts, plus the uri when the item has a URL
     * label. Example: title "Song", album "Best", artist "Band" gives "Song (Best, Band)". An
     * untitled item uses its uri. The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.hasUrlLabel()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                label = trackTitle;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK shows
            // the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A mode change is applied to the service, the local playlist and the indicator, then stored
     * under REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows no toast,
     * which is how menu selections change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle is applied to the local playlist, then to the service's copy, then to the icon, and
     * finally stored under PLAYLIST_MODE. Choosing SEQUENTIAL only changes the mode field; no
     * reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or
                // its order differs from that playlist.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }

        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One toast is reused and its text replaced, so repeated taps update a single message instead
     * of queueing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and unknown
            // modes reset the drawable and use inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up. Otherwise it stops the
        // blink and leaves the label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Refreshes the whole control bar from the service. With no service, or a service on
        // another list, it shows an idle bar with a disabled seek bar, 0:00 times and "No track".
        // With a track loaded, it sets the maximum, position, times and title, and starts polling
        // if playing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // current text is absent or "No track", so a now-playing text already shown is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // One poll is scheduled a second later. progressRunnable reschedules
                        // itself for as long as the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek the service, and
                // only while it plays this list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        // Polls the service once a second: it copies the position into the bar and label, then
        // reschedules itself while the service is playing. When paused or stopped it stops
        // rescheduling until updatePlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    private void setTrackTitleText(String title) {
        // statusText is recorded even when the view cannot be found, so the no_track comparisons
        // elsewhere still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, and callers tell them apart by the button
        // constant. Dismissing by back or outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up lazily and cached. Calls before the layout has the view do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button while this activity's playlist is playing
        if (isPlaying) {
            isPlaying = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinks the current time while playback is paused
    private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Filled when the player connection reports the service and cleared in onDestroy. Every use
     * null-checks it, because it is null before the first connection.
     */
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop. Together with serviceBound, it keeps
     * onStart and playTrack from binding twice and lets onStop unbind a bind that has not
     * completed yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service instance, so calls go straight to the
            // object in this process.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            isLoggingEnabled();
            // A service already paused on this list starts the blinker at once, because no
            // STATE_CHANGED broadcast will arrive for that earlier change.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list. A service
                // already on the same list wins instead, and its instance replaces the local one
                // so both share one object.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(isAutoStartEnabled());
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                    if (isSamePlaylist) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(isAutoStartEnabled());
                        isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                isAutoStartEnabled();
                // Pending autoplay runs here when the service connects after the playlist was
                // ready. It clears both requests, so refreshList does not play the track a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }


            }
            // The indicators are redrawn from the saved modes on every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * On connect it selects the cache file and asks the cache service to load this screen's cache
     * data file. On disconnect it clears the bound flag and the API reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
            isAutoStartEnabled();
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio585511_cache.dat");
            isAutoStartEnabled();
        }
    };

    /**
     * Called by the fetch callbacks, possibly off the main thread. It clears the fetch state at
     * once and posts the dialog work to the main-thread handler, which closes the progress dialog,
     * fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    removeDialog(3);
                    // Compared by reference, so only the exact instance returned by
                    // ShoutcastInfo.empty() counts as "no metadata". Any other object, even an
                    // empty one, takes the metadata branch.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // Lines are joined with the system line separator. A non-empty stream
                        // title goes under the item title after a blank line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + shoutcastInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value shows the online status, followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = (shoutcastInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank here, so those sections stay hidden.
                    // Only the title, metadata and description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url counts as not different, so a live item without a uri goes straight to the
        // empty info dialog.
        return url != null && !url.equals(lastBadHtml);
    }


    private void loadPlaylist(long maxAge) {

        // Asks the manager to load the saved playlist file, accepting it only if it is no older
        // than maxAge milliseconds. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.action.LOAD", null, this,
                Audio585511_PlaylistManager.class);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585511_playlist.json");
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, start the animation once the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Once the spinner is on, the deferred request is cleared so onCreateOptionsMenu does
            // not start it again.
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removes the spinner when the item exists and always clears the deferred request, so
            // a later menu rebuild does not start it again.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    private void expandPlaylist() {

        Intent intent = new Intent("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585511_PlaylistManager.class);
        // A playlist with the folder, modes and id, but no tracks, is placed on the manager first.
        // The intent then passes the track resource array ids for the manager to expand and asks
        // it to save the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio585511/playlist_1022276_532887_585511";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio585511_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585511_track_files);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585511_track_titles);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585511_track_descriptions);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585511_track_types);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585511_playlist.json");
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {

        Intent intent = new Intent("ma.music.aghani.AlanWalker.Audio585511.PlaylistManager.action.SAVE", null, this,
                Audio585511_PlaylistManager.class);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585511_playlist.json");
        // The manager reads the playlist from its static current slot, so this must be set before
        // the SAVE intent is handled.
        Audio585511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    private boolean canWriteSettings() {
        // Before Android 6.0, apps need no special grant to write system settings, so this gives
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // turns the ringtone entry off.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int index) {

        // Negative indexes, for example a row no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Saved preferences win, with OFF as the default when no key is stored. valueOf throws on
        // a stored name that is not a RepeatMode. The playlist, then the service, are used only
        // when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // If there are no preferences (yet) check playlist and audioService, in that order of precedence
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: the PLAYLIST_MODE key with SEQUENTIAL as default, then the
        // playlist, then the service. valueOf throws on an unknown stored name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If there are no preferences (yet) check playlist and audioService, in that order of precedence
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Named preference file for the shuffle and repeat keys, separate from the
        // activity-private file that savePlaybackState uses.
        return getSharedPreferences("ma.music.aghani.AlanWalker.AudioActivity", MODE_PRIVATE);
    }
}
