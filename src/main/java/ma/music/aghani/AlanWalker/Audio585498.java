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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Handles its own footer buttons through onClick, and refreshList passes this activity three times
 * to the PlaylistAdapter constructor so row taps and row context menus also come back here.
 */
@SuppressWarnings("WeakerAccess")
public class Audio585498 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /* ui components */
    protected LinearLayoutManager layoutManager;

    /* formatting */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; activeColor, declared
     * just above, tints the transport icons and the time and title texts. Both start at the same
     * value. applyToolbarColors first copies activeColor into this field and then, if the toolbar
     * theme attribute resolves, replaces it with a secondary color derived from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, painted as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate resolves it once with AppInfo.getNameId, and the share
     * actions pass it to AppInfo.getName for the fallback text when no track label exists.
     */
    int appNameId = -1;

    /* reference to the service */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. While it is
     * false, playTrack binds again instead of just refreshing the footer.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not issue a second bind while the
     * first connection is still pending. Only onStop resets it, so together with serviceBound it
     * also tells onStop whether unbindService has to be called.
     */
    private boolean serviceBinding = false;

    /* broadcast */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null while registered with broadcastManager: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* saved state */
    private Playlist playlist;

    /* cache service */
    private AudioCacheService cacheService;
    /**
     * Set true in cacheConnection.onServiceConnected and false when that connection drops.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records with files and player state; onStop cancels it
     * with interruption allowed and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheApi;

    /* name of the shared preferences file */
    private static final String APP_ACTIVITY_NAME = "ma.music.aghani.AlanWalker.AudioActivity";

    /* formatting flags */
    private static boolean flagEnabled = true;

    /* navigation */
    private static AndromoActivity.ParentReachabilityChecker navHelper = new AndromoActivity.ParentReachabilityChecker();

    /* enable / disable actions */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag, together with ringtoneEnabled just above, gates both the matching entry in
     * onCreateContextMenu and the action in onContextItemSelected. When the flag is false, a
     * selected entry of that group goes past its action without doing anything.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible toolbar action with
     * the share icon; when false the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /* rotation of screen */
    private int displayRotation = -1;

    /* ui elements */
    private SeekBar seekBar;
    /**
     * Views are looked up on first use by the set... helpers and cached here. onStop clears
     * trackTitleView and seekBar so they are found again after a restart, and playTrack clears
     * trackTitleView as well.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * updatePlayPauseButtons keeps play and pause shown one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * onCreate assigns it from R.id.recycler before anything else uses it; refreshList, playTrack,
     * the receivers and several menu actions read the adapter from it.
     */
    protected RecyclerView recyclerView;
    /**
     * Phase of the paused-time blink: false means the label is currently shown, so the next
     * blinker run hides it.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the shown text
     * instead of queueing more toasts.
     */
    private Toast toast = null;

    /* handler for delayed ui operations */
    private final Handler handler = new Handler();

    /* blinks the current time while playback is paused */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable()
    {
        // blinkVisible starts false, so the first run hides the time label and the next shows it.
        @Override
        public final void run()
        {
            // toggle visibility of current time text
            if (currentTimeView != null)
            {
                // Visible is the default and is kept only when the label is in its hidden phase.
                int visibility = View.VISIBLE;
                if (!blinkVisible)
                {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                // Flipping after each run alternates the label: false hides it, true shows it,
                // false hides it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* auto-play request from the launching intent */
    private int autoPlayTrack = -1;
    /**
     * When true, refreshList and onServiceConnected start track 0 and clear the flag.
     * autoPlayTrack, just above, holds an explicit row from the launching intent with -1 meaning
     * none and takes precedence over this flag. onCreate resets the flag to false.
     */
    private boolean autoPlayPending;

    /* action bar */
    private MenuItem refreshItem;

    /* save current player item for dialog restore */
    AudioItem pendingTrack;

    /* pending load of track info */
    TrackInfoTask loadTask;

    /* last HTML page that resulted in no track information */
    volatile String lastBadHtml;

    /* playlist expansion */
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and set back to
     * false in each onPause.
     */
    private boolean retainedInstance;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu calls updateRefreshItem again when it is set, and the flag is saved
     * across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it when the playlist
     * can be expanded, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;

    /* pending set of ringtone */
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers a ringtone, notification or alarm request (codes 1 to 3)
     * and its track index while a settings screen or permission dialog is open; -1 in either means
     * nothing is pending. The refusal and cancel paths and onRequestPermissionsResult reset both
     * to -1.
     */
    private int pendingTrackIndex = -1;

    /* track info dialog fields */
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) counts as shown. Its OK and cancel listeners clear
     * it, and it is saved so a recreated activity reloads the playlist with maxAge 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The fields from here to trackInfoDescription are the texts shown by dialog 2. showTrackInfo
     * fills them, setting artist, album and year to empty strings, and they pass through the saved
     * instance state so the dialog can be rebuilt after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Other methods
     * compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /* connect to player service */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The framework calls this on the main thread once bindService succeeds. Order matters
        // here: the service reference is stored before refreshPlaybackUi and isPlayingThisPlaylist
        // read it, then playlists are reconciled, then any pending auto-play runs, and the shuffle
        // and repeat indicators are updated last from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder; the null checks that follow cover the case
            // where serviceRef.get() yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // blink while paused on this playlist
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                // A track paused before the activity was recreated resumes its blinking time label
                // here.
                startBlinking();
            }

            // share playlist with this activity
            if (playlist != null && audioService != null)
            {
                // Three cases follow. If the service holds a non-empty list that isSamePlaylist
                // matches, its object replaces the activity's, so both share one index and state.
                // If it holds a different non-empty list, that list is left alone. If it holds
                // none or an empty one, it receives the activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // copy playlist from service into activity instance (sync)
                        playlist = servicePlaylist;

                        // do not auto-play when a new activity instance connects to an existing service instance
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);

                        // Rows are rebound to the shared object so that highlighting follows the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Handing the list to an idle service with continuePlayback off means that
                    // connecting never starts sound by itself; only the auto-play branch below
                    // does.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }

                // An explicit index from the launching intent wins over the generic pending flag,
                // and both are cleared after use so a later reconnect does not start playback
                // again. playTrack replaces the service playlist with this one even when the
                // service held a different list.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the persisted modes, so they are correct even when the service
            // connects before any playlist has loaded.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /* connect to cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service object comes out of the same kind of ServiceBinder as the player
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // On each connection the cache data file is selected first, and only then is this
            // screen's own cache file requested for loading.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio585498_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /* updates the seek bar and current time once per second while playing */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position on each tick. A -1 position shows 0:00, and
        // SeekBar.setProgress clamps the -1 to its minimum, so the bar sits at the start.
        @Override
        public final void run()
        {
            // The chain ends quietly when the service or seek bar is gone, for example after
            // onStop sets seekBar to null, because nothing is posted again.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The ticker reschedules itself every second only while playing. It stops on its
                // own after a pause or stop.
                if (audioService.isPlaying())
                {
                    // Posting through the seek bar keeps each tick on the UI thread that owns the
                    // view.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Before API 23 the write-settings permission is granted at install time, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * The playlist travels through a static setter rather than the intent, so setCurrentPlaylist
     * has to run before startService; the intent carries only the SAVE action and the target JSON
     * file name. The PLAYLIST_SAVED broadcast comes back to PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.action.SAVE", null, this,
                Audio585498_PlaylistManager.class);
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585498_playlist.json");
        Audio585498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds.
     * The outcome arrives as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist. onCreate and onRestart pass one day, and onCreate passes 0
     * while track info is being restored.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent playlistIntent = new Intent("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.action.LOAD", null, this,
                Audio585498_PlaylistManager.class);
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585498_playlist.json");
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * A device where getSystemService returns no TelephonyManager counts as having telephony; only
     * PHONE_TYPE_NONE, as on a device without a phone radio, gives false. The result hides the
     * ringtone menu entry and blocks setting a ringtone in setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with the refresh_progress layout as a busy spinner. If the menu
     * does not exist yet, the request is parked in progressStartPending and onCreateOptionsMenu
     * calls this again; hideRefreshItem undoes it.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and, when the service
     * is bound, uses up any pending auto-play request. It may run before the service connects, in
     * which case auto-play is left for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // set up recycling adapter unless this has been done
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only swap its playlist, so the layout
            // manager and row views survive reloads.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio585498));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // set list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Row saved by savePlaybackState in the activity's private preferences, 0 when nothing
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service the auto-play fields stay untouched for onServiceConnected to
        // use.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // The comparison with the service's list is made before starting anything, so a
                // paused track of this same playlist is not replaced.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isPlayingPlaylist). A stopped (idle) service always gets the requested
                // track. A paused service gets it only when it holds another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    // For example, a service paused on another list with autoPlayTrack 4 starts
                    // track 4, while a service paused on this list plays nothing, yet the request
                    // is still cleared below.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither request pending the method ends here and leaves autoPlayPending
                // unchanged.
                if (!this.autoPlayPending)
                {
                    return;
                }

                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                {
                    // The generic request always starts from track 0.
                    playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Always returns audio_event: the literal "Audio" lowercased with "_event" appended.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private static String getEventName()
    {
        String activityTitle = "Audio";
        activityTitle = activityTitle.toLowerCase() + "_event";

        return activityTitle;
    }

    /**
     * Named preferences file shared by every instance of this screen, holding PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from getPreferences, which holds the list position and playback
     * state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(APP_ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins. A fresh install reads the SEQUENTIAL default, so the playlist and
     * service fallbacks run only when no preferences object comes back. A stored string that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, using REPEAT_MODE with an OFF default; for example,
     * after setRepeatMode(ONE_TRACK) every instance of this screen returns ONE_TRACK until the
     * mode changes again.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's private preferences. findFirstCompletelyVisibleItemPosition gives -1 when
     * no row is fully visible, for example with an empty list, and that becomes 0. Nothing is
     * written before onCreate has made the layout manager, and commit writes synchronously.
     */
    private void savePlaybackState()
    {
        int listIndex = 0;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
        }
        else
        {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // save list index
                ed.putInt("listIndex", listIndex);

                // save player state
                if (this.playlist != null)
                {
                    ed.putString("playerState", this.playlist.playerState.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                // apply changes
                ed.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this one by isSamePlaylist. The
     * seek bar, buttons and service broadcasts all check it, so state from a different playlist
     * never reaches this screen's footer.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pulls the whole footer state from the service. When the service plays this playlist it
     * enables seeking, sets the maximum, title, times and buttons, and starts the progress ticker
     * if playing; otherwise it resets everything to the idle look and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on each call because onStop sets the cached field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum is the track duration in the same units that getPosition
                    // reports, so progress values map directly onto seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // A title is pushed only when none is showing or the no_track placeholder is
                    // showing, so a status or error text set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 means the service reports no position yet.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeText);

                    // Starts the one-second ticker, which keeps itself going while playback lasts.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call of this method.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser)
                    {
                        // Only user drags act here; setProgress calls from the ticker and from
                        // broadcasts also reach this callback, but with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            // A drag while another playlist plays only changes the time label and
                            // does not seek.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // The argument is combined with isPlayingThisPlaylist inside
                // updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // not playing this playlist
                seekBar.setEnabled(false);
                // Idle look: bar disabled at 0, both times 0:00, play button shown, no_track title
                // and no blinking.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // for rows to indicate they are not playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so that none of them shows as playing.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * When both buttons exist exactly one of them is visible. Pause shows only when isPlaying is
     * true and the service plays this playlist, so a true argument is ignored while the service
     * plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean state = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (state)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (state)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; when no such view exists the call does
     * nothing.
     */
    private void setTotalTime(String val)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(val);
        }
    }

    private void setCurrentTime(String val)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(val);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the comparisons against no_track keep
     * working even when no title view exists.
     */
    private void setTrackTitle(String val)
    {
        this.statusText = val;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(val);
        }
    }

    /**
     * Starts the blinker, whose Runnable toggles the current time label.
     */
    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            this.progressBlinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stops only once the time view has been found, then forces the label visible so a stop
        // during the hidden phase does not leave the time hidden.
        if (progressBlinker != null && currentTimeView != null)
        {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null service or a null or empty name; otherwise checks for a file at the path
     * the cache service derives from the name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to format string. With title
     * "T", artist "A", album "B" and year "Y" the label is "T (A, B, Y)"; without an artist, album
     * "B" and year "Y" give "T (B, Y)"; a year alone gives "T (Y)". With an empty title the uri is
     * used by itself, and a null item gives an empty label inside the format.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                if (item.hasUrlLabel())
                {
                    // URL-labelled items get their uri after the title and one space, so "T (A)"
                    // with uri "u" gives "T (A) u".
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    label = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Publishes a skeleton playlist through the manager's static setter, then sends the four
     * resource array ids and the JSON file name so that the manager can build the full list and
     * save it. The result comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or as an
     * ERROR broadcast.
     */
    private void
    expandPlaylist()
    {
        Intent playlistIntent = new Intent("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio585498_PlaylistManager.class);

        // set up playlist to send to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio585498/playlist_1022276_532887_585498";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The intent carries no playlist, so the built skeleton goes through the static setter
        // before the service is started.
        Audio585498_PlaylistManager.setCurrentPlaylist(builder.build());

        // send resource ids to use for creating a playlist
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585498_track_files);
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585498_track_titles);
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585498_track_descriptions);
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585498_track_types);

        // send filename to save the expanded version to (for future deserialization)
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585498_playlist.json");

        // expand the playlist
        playlistIntent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stays until the EXPANDED or ERROR_EXPANDING broadcast, or onStop, calls
        // hideRefreshItem.
        updateRefreshItem();
    }

    /**
     * Routes footer taps by view id. Play hands this playlist to the service, and pause and stop
     * forward actions to it. Prev and next go through the service only when it plays this playlist
     * and otherwise just move the local cursor. Shuffle and repeat cycle the persisted modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int vid = v.getId();

            if (vid == R.id.play)
            {
                // With no bound service a tap on play does nothing.
                if (this.audioService != null)
                {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when no playlist
                    // exists.
                    int trackIndex = 0;
                    if (this.playlist != null)
                    {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.prev)
            {
                // When the service plays another list, prev only moves this list's current index
                // and redraws rows to show the new selection; next below works the same way.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle)
            {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat)
            {
                // Three-step cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and then to the service's list, updates the indicator,
     * persists the mode and shows the toast. Only turning shuffle on reorders anything; switching
     * to SEQUENTIAL just sets the field on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // update playlist
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // update service playlist
        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when hasSameOrder reports a different order from
            // the local list, which keeps one list, or two lists already in the same order, from
            // being shuffled a second time.
            boolean same = false;
            if (this.playlist != null)
            {
                same = servicePlaylist.hasSameOrder(this.playlist);
            }

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !same)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // Persisted so that getShuffleMode returns it in this and every later instance.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Callers from the options menu pass null and get no toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service's mode goes through its setter and the local list's through its field; then come
     * the indicator, the preferences and the optional toast, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // update service playlist
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use with empty text and then reused; each call swaps its text
     * and shows it again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // update shuffle indicator on main window
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and uses activeColor, while SEQUENTIAL sets the
        // shuffle icon with inactiveColor. The default branch applies its own filter and returns
        // early for any other constant.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            int color = activeColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    break;
                }

                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends up
     * tinted with inactiveColor and the other two with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            int color = inactiveColor;

            switch (repeatMode)
            {
                case OFF:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only expandable playlists get work here. The ad loader resumes, and the manager's status
     * chooses the work; statuses other than EXPANDED and SAVED do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdLoader.resume();

            // expand again, or reload a saved playlist that is older than a day
            PlaylistStatus status = Audio585498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Moves the playlist cursor first, then fetches the row item from the adapter. Only when both
     * the item and the service exist is the playlist handed over and the play action sent with the
     * index; with no adapter or item the cursor still moves but nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        // update data structure
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // actually get track
        AudioItem item = null;
        // The adapter supplies the item, so refreshList must have run before this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // bind to service if not already bound
            if (!serviceBound)
            {
                // When not bound, the same play intent also serves as the bind intent, and
                // onServiceConnected then refreshes the footer.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585498_activity_title);
    }

    @SuppressWarnings({"SameReturnValue"})
    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request code 50 is the manage-write-settings screen opened by showWriteSettingsDialog. The
     * result code is ignored and the permission is checked directly: if it is now granted, the
     * stored request continues into applySetAction; otherwise the pending request is dropped.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                // check if user set permission
                if (canWriteSettings())
                {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    {
                        applySetAction(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /*
     * C A L L B A C K S
     */

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch color; the background is then left as it is and only the text and icon
     * colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        if (rgb != -1)
        {
            this.toolbarColor = rgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // update text on music controls with title text color
        applyToolbarColors(titleTextColor);
    }

    /**
     * Takes activeColor from the argument, or from the toolbar theme's foreground color when the
     * argument is -1, then derives inactiveColor and tints every footer view. If -1 is passed and
     * the theme attribute does not resolve, activeColor keeps its earlier value, which starts at
     * the field initializer.
     */
    private void applyToolbarColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            // if attribute resolves to non-zero theme then derive active color from it
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                titleTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeWrapper(this, theme));
                this.activeColor = titleTextColor;
            }
        }
        else
        {
            this.activeColor = titleTextColor;
        }

        // set inactive color to same as active color
        this.inactiveColor = this.activeColor;

        // calculate different color for not active
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // Only a toolbar theme that resolves gives a distinct inactive color; otherwise both
            // colors stay equal.
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, theme), this.activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with inactiveColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor for active modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so that refreshList can scroll back to it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Allocate resources.
     *
     * @param savedInstanceState Bundle with saved state
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in this order: toolbar and footer views, click listeners, the RecyclerView,
        // restored instance state, the auto-play row from the intent, then the playlist source,
        // the audio stream, the ad and the colors. The playlist either comes from resources right
        // away or arrives later through a manager broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set text on title bar
        setToolbarTitle(R.string.Audio585498_activity_title);

        // inflate music control layout
        ViewStub footerStub = (ViewStub) findViewById(R.id.music_controls);
        // The footer is a ViewStub replaced by the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        if (footerStub != null)
        {
            footerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // getting a new one.
            footerStub.setInflatedId(View.NO_ID);

            if (footerStub.inflate() == null)
            {
                footerStub.setVisibility(View.GONE);
            }
        }

        // identify play button
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        // identify pause button
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not cached; onClick routes their clicks by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // set up recycling list view
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1)
        {
            this.appNameId = AppInfo.getNameId(this);
        }

        // restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a track info fetch was under way. It counts as
            // restoring, so the playlist reload below uses maxAge 0, and onPrepareDialog starts
            // the fetch again when the dialog is shown.
            if (this.pendingTrack != null)
            {
                restoringTrackInfo = true;
            }

            // track info
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // if not null then restore previous value
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also repaints the title view.
            if (statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            // restore refresh action
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The refresh flags survive rotation so the menu and the spinner look the same
            // afterwards.
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // read auto-play request from the launching intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a row to start once the service connects, -1 when the extra is
            // absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle this instance starts the work itself; otherwise a load or
        // expansion from another instance is in flight and its broadcast will deliver the list.
        if (!Audio585498_PlaylistManager.isLoadingOrExpanding(this))
        {
            // try expanding playlist automatically
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585498_track_types, R.array.Audio585498_track_files);
            if (this.playlistExpandable)
            {
                // An expandable playlist always shows the refresh item.
                this.needRefresh = true;
                // reload right away while track info is being restored, else check age
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }

                // The playlist field stays null until PLAYLIST_LOADED arrives, or
                // PLAYLIST_EXPANDED after a PLAYLIST_NOT_LOADED.
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the persisted modes and this class name as its id, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio585498/playlist_1022276_532887_585498";
                Playlist.PlaylistBuilder resourceBuilder = builder.setFromResources(this, R.array.Audio585498_track_files,
                        R.array.Audio585498_track_titles, R.array.Audio585498_track_descriptions,
                        R.array.Audio585498_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A recreated instance keeps its restored flags; only a brand-new instance recomputes
            // them.
            if (savedInstanceState == null)
            {
                // try expanding automatic playlists once per new activity instance (session)
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585498_track_types, R.array.Audio585498_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // update option item in action bar
            if (Audio585498_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner when the work in flight is an expansion.
                updateRefreshItem();
            }
        }

        // While this screen is shown, the volume keys adjust music volume instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load and show ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // store rotation at time this was called
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null)
            {
                // Rotation at creation time, kept in displayRotation.
                this.displayRotation = display.getRotation();
            }
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a real
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Binding and registration happen each time the screen becomes visible and are undone in
     * onStop, so broadcasts are handled only while the screen is visible. The final
     * refreshPlaybackUi shows the idle look until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // set up handlers for playerConnection to playerService
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("ma.music.aghani.AlanWalker.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service for the START intent if it is not running yet.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // register broadcast receiver for audioService
        if (this.audioReceiver == null)
        {
            // Five service actions, each handled by name in AudioServiceReceiver.onReceive.
            IntentFilter filter = new IntentFilter("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
            {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // register broadcast receiver for setting ringtones and notifications
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // register broadcast receiver for PlaylistManager
        if (this.playlistReceiver == null)
        {

            // Manager results for loaded, not loaded, saved, expanded and error, handled in
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is written back on each stop, unless the manager is already
        // saving or expanding it for another instance.
        if (this.playlistExpandable)
        {
            // save expanded playlist unless currently getting saved by another activity instance
            if (!Audio585498_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // terminate cache task and unbind from service
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens when bound or binding. Both flags are reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding)
        {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up fresh.
        this.trackTitleView = null;
        this.seekBar = null;

        // Clears the spinner, and progressStartPending along with it.
        hideRefreshItem();
    }

    /**
     * Stops the remaining asynchronous work that could still reach this activity: the track info
     * task is cancelled and the pending track dropped before the service reference is cleared.
     */
    @Override
    protected void onDestroy()
    {
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingTrack = null;
        // The paused-time blink would go on posting to this finished activity.
        this.progressBlinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the toolbar menu. The share item is pinned or removed according to showShareAction,
     * the refresh item is kept and remembered only when needRefresh is set, and a parked spinner
     * request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate main menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // make action icon visible on toolbar
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // hide share menu item
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh)
        {
            // identify refreshMenuItem
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending)
            {
                updateRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;

            // not expanding playlist or already expanded playlist
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument variant together with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while its
     * data is fetched. onPrepareDialog fills the first or starts the fetch for the second each
     * time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
                // read texts and the scroll position from it.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag so that onPrepareDialog and
                                // the saved state stop treating the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                // progress while fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates it fresh and onPrepareDialog starts a
                        // new fetch.
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    // shows the section when the value is non-empty, hides it otherwise
    private TextView bindInfoSection(int headingId, int lineId, int textId, String value)
    {
        // Shows heading, divider line and text together when the value is non-empty and hides all
        // three otherwise. The text view is returned either way and may be null; trackInfoView
        // must already be inflated.
        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }

            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }

            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }

            if (line != null)
            {
                line.setVisibility(View.GONE);
            }

            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        return text;
    }

    /**
     * Id 2 copies the saved info fields into the dialog, and id 3 starts the fetch for
     * pendingTrack. Since this runs each time a dialog is shown, a restored progress dialog
     * restarts its fetch from the saved pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Both the flag and an inflated view are needed; otherwise the dialog shows its views
            // as inflated.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title falls back to track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                bindInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                bindInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                bindInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                bindInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        this.trackInfoShoutcast);
                TextView descriptionView = bindInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, this.trackInfoDescription);

                // restore scroll position of the description
                if (descriptionView != null && this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0)
                {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so that the scroll runs after the description has been laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem track = this.pendingTrack;
            if (track != null)
            {
                // Live streams query stream metadata unless their uri equals lastBadHtml, the last
                // page that gave no information. For example, after a failed fetch of uri u,
                // opening info for u again shows the dialog at once with empty stream data.
                if (track.source.isLive())
                {
                    if (isNewHtml(track.uri))
                    {
                        this.pendingTrack = track;
                        MetadataFetchTask.DownloadListener streamListener = new MetadataDownloadListener(this, track);

                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        // loadTask is kept so that cancelling the dialog and onDestroy can cancel
                        // the fetch.
                        this.loadTask = task;
                        task.execute(new String[] {track.uri});
                        return;
                    }

                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                MetadataCallback fileListener = new TrackInfoCallback(this, track);

                // File tracks are split by where they are stored: assets are read through a file
                // descriptor, and everything else goes through HtmlInfoTask on the uri.
                if (track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    this.loadTask = task;
                    try
                    {
                        String url = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set. For
                        // example, folder "music" and url "a.mp3" give "music/a.mp3". Without a
                        // playlist yet, as when a rotation restores this dialog, the url stays.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd fails for an asset that does not exist or cannot be opened as a
                        // descriptor. The task and pending track are cleared first, so a rotation
                        // does not try again, and then a TrackInfoRunnable for the track is
                        // posted.
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null)
                        {
                            this.handler.post(new TrackInfoRunnable(this, track));
                        }

                        return;
                    }
                }

                HtmlInfoTask task = new HtmlInfoTask(fileListener);
                this.loadTask = task;
                task.execute(new String[] {track.uri});
                return;
            }

            // No pending track means there is nothing to fetch. Removing the progress dialog, with an
            // error toast, is posted so it does not happen while the dialog is being prepared.
            if (this.handler != null)
            {
                this.handler.post(new ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Writes the same keys that onCreate reads. The scroll offset is read from the live dialog
     * only while it is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save pending track info request
        if (this.pendingTrack != null)
        {
            // Saved only when a fetch is pending, so its absence on restore means no fetch was
            // running.
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // track info
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // save refresh action
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * visited marks items handled here; false hands the item on to the base class. Share takes its
     * text from the service's current track, else from the local current item, else from the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        boolean visited = true;

        switch (aItem.getItemId())
        {
            case R.id.share:
            {
                String title = "";

                // build label for action
                if (this.audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTrackTitle();
                    // The no_track placeholder counts as no title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    // add URL if present
                    AudioItem item = this.audioService.getCurrentItem();
                    // URL-labelled items append their uri, preceded by a space when a title
                    // exists, so title text X and uri u give "X u".
                    if (item != null && item.hasUrlLabel())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }

                        title += item.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = this.playlist.getCurrentItem();
                    title = buildTrackLabel(item);
                }

                // if no title available supply a default one
                if (title.length() == 0)
                {
                    // Fallback when neither source gave any text: the app name inside
                    // listening_to.
                    String appName = AppInfo.getName(this, this.appNameId);
                    title = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                visited = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                visited = true;
                break;

            // The shuffle items apply the mode without a toast and still pass through to the base
            // class, because visited is false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                visited = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                visited = false;
                break;

            // The repeat items act only when a playlist is loaded; without one they go on to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }

                visited = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }

                visited = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }

                visited = false;
                break;

            case R.id.refresh:
            {
                // expand playlist
                savePlaybackState();
                // The scroll position is saved before the list is rebuilt so that refreshList can
                // restore it.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                visited = false;
                break;
            }
        }

        if (!visited)
        {
            return super.onOptionsItemSelected(aItem);
        }

        return true;
    }

    /**
     * Checks the submenu entry that matches each persisted mode; any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // determine which option was selected with a check mark
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Entries encode the action in the group id and the track index in the item id: group 6 is
     * track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share, and
     * onContextItemSelected decodes them. An invalid index or a missing playlist gives no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int flatIndex)
    {
        // only create menu if position is valid
        if (this.playlist == null || !this.playlist.isValidIndex(flatIndex))
        {
            return;
        }

        AudioItem item = this.playlist.getItem(flatIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists.
            menu.add(6, flatIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony.
        if (this.ringtoneEnabled && hasTelephony())
        {
            menu.add(1, flatIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled)
        {
            menu.add(2, flatIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled)
        {
            menu.add(3, flatIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled)
        {
            menu.add(4, flatIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group and item ids set by onCreateContextMenu, where the item id is a track
     * index and -1 goes to the base class. Every group case except default ends by returning true,
     * including when its flag or state check skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // show track info
            if (this.playlist != null)
            {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null)
                {
                    track.source.isLive();
                    this.pendingTrack = track;
                    // onPrepareDialog for dialog 3 starts the fetch for pendingTrack.
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // The group doubles as the request code for applySetAction and the
                        // permission result: 1 ringtone, 2 notification, 3 alarm. Without
                        // write-settings access the user is sent to the settings screen first.
                        applySetAction(1, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, itemId);
                    }

                    return true;
                }

                break;
            }

            case 2:
            {
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        applySetAction(2, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, itemId);
                    }

                    return true;
                }

                break;
            }

            case 3:
            {
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        applySetAction(3, itemId);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, itemId);
                    }

                    return true;
                }

                break;
            }

            case 4:
            {
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null)
                        {
                            String label = buildTrackLabel(track);
                            // An empty label falls back to the app name.
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }

                break;
            }

            // Download then play: only a cacheable, non-live track qualifies. A play PendingIntent
            // carrying the index, playlist id, manager prefix, optional title and a pending
            // playlist-load intent goes to the cache service, which fires it after the download.
            case 11:
            {
                // download and play
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                    {
                        // Separate codes from RequestCodeGenerator keep the two PendingIntents
                        // apart, because PendingIntent.getService returns the existing one for a
                        // matching intent with an equal request code.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist list = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("ma.music.aghani.AlanWalker.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio585498_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio585498_PlaylistManager.createLoadIntent(this,
                                "Audio585498_playlist.json");
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action starts it with the same autoplay intent.
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(track.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // getService returned null; the item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }

            // Download only: the same choice between the bound cache service and a started
            // DOWNLOAD action, without autoplay.
            case 12:
            {
                // download
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.downloadFile(track.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling a download works only through a bound cache service.
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null)
                    {
                        this.cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }

                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause here, and stop in the next group, act only when the row is the current item of
            // the service's playlist and that playlist matches this one.
            case 16:
            {
                // pause
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setContinuePlayback(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }

                break;
            }

            case 17:
            {
                // stop
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setContinuePlayback(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }

                break;
            }

            // Resets a row's saved progress. The service's current row also seeks to 0, while any
            // other row only has its cached progress set to 0, which needs the cache service. Rows
            // are redrawn when something changed.
            case 18:
            {
                // clear progress
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setContinuePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes through the bound cache service, or starts that service with the DELETE
            // action.
            case 19:
            {
                // delete cached file
                if (this.playlist != null)
                {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached by every handled group, even when its action was skipped.
        return true;
    }

    /**
     * Request codes 1 to 3 come from applySetAction and map to ringtone, notification and alarm; a
     * grant applies the sound to the stored track index. The pending fields are cleared afterwards
     * for any code, whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Removes the spinner view from the refresh item and clears the parked request.
     */
    private void hideRefreshItem()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.progressStartPending = false;
    }

    /**
     * Stores the request, then checks for external storage write permission. Without it, either a
     * rationale dialog asks first or the permission is requested directly, and
     * onRequestPermissionsResult finishes the work with the same request code. With it, codes 1 to
     * 3 set the sound at once and any other code is only cleared.
     */
    private void applySetAction(int requestCode, int trackIndex)
    {
        // check for permission to write to external storage
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // check if we need to explain to user why we need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain to the user why the permission is needed
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                        {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads pendingRequestCode, which still holds the code stored
                                // above.
                                ActivityCompat.requestPermissions(Audio585498.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                // The negative button shares this listener, so any button other
                                // than positive drops the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, a non-live
     * source and, for a ringtone, telephony; each failed check shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex))
                {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps RingtoneManager types to display names; for example TYPE_ALARM gives alarm_sound. Any
     * type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Stores the request, then explains why write-settings access is needed. OK opens the system
     * screen for this app with request code 50, which onActivityResult answers.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @SuppressWarnings("InlinedApi")
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // open the system screen for granting write settings permission
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:ma.music.aghani.AlanWalker");
                        request.setData(uri);
                        startActivityForResult(request, 50);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
                new DialogInterface.OnCancelListener()
                {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument,
     * treating anything other than BUTTON_POSITIVE as a refusal.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fetch callbacks call this when track info is ready. The task and pending track are cleared
     * at once so a rotation no longer restarts the fetch, and the dialog work is posted to the
     * handler created with the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        this.loadTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            // post showing dialog for thread safety
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog 3 is removed before dialog 2 is shown.
                    removeDialog(3);

                    // set up shoutcast information
                    String shoutcastString;
                    // empty() is compared by reference, so only that exact instance counts as
                    // having no stream data.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String linefeed = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getStreamTitle().length() > 0)
                        {
                            // The stream title goes two line breaks under the track title: "T" and
                            // "S" give T, a blank line, then S.
                            trackInfoTitle = title + linefeed + linefeed
                                    + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = title;
                        }

                        String status = getString(R.string.metadata_status_offline);
                        // Any non-zero online value is shown as online.
                        if (info.online != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        shoutcastString = status + linefeed
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + linefeed
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + linefeed
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + linefeed
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are cleared because this path fills only the title,
                    // stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(2);

                    Audio585498.this.isNewHtml(item.uri);
                }
            });  // new Runnable()
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For example, null gives false, and
     * uri u gives false right after lastBadHtml was set to u.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // takes over the service's playlist position for a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Carries the service's current position into a freshly loaded list and hands that list to
        // the service. If the service's list is not identical to the one this activity showed and
        // is not the same playlist as the new one, the method returns and the service keeps its
        // list. Otherwise the current index comes from the service list, or from looking up the
        // service's current item in the new list, and the player state is copied.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getLock();

                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int current = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only while its item still matches what
                    // the service plays. If index 3 holds some other item, the new list is
                    // searched first by item and then by uri, and may find the playing track at 5.
                    if (current == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(current),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            current = newPlaylist.indexOf(serviceItem);
                            if (current == -1)
                            {
                                current = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            // Without a current item no index is applied.
                            current = -1;
                        }
                    }

                    // restore last item that played
                    if (newPlaylist.isValidIndex(current))
                    {
                        // An index outside the new list, including -1, is ignored.
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // Applied even when the lists were identical, so rows show the service's play
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startIndex 0 matches the other places where a playlist is handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receiver for broadcasts from AudioService.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            // do nothing
        }

        /**
         * Handles service broadcasts only while the service plays this playlist. STATE_CHANGED
         * sets title, buttons, progress and blink by state and redraws rows; POSITION_CHANGED
         * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts its message in the
         * title slot.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.STATE");
                intent.getIntExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlayerState constant, because valueOf throws for a
                // null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(
                        stateName);

                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing shows the pause button at once and resets progress and time.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // Playing runs a full refresh, which also sets the maximum and duration
                        // and starts the ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        // blink the current time while paused
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up again, since onStop may have cleared it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // tell recycler adapter which track is playing or paused
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED".equals(action))
            {
                // update current time
                if (seekBar != null)
                {
                    // When the extra is absent the bar moves to 0; nothing happens while the seek
                    // bar is not cached.
                    int position = intent.getIntExtra("ma.music.aghani.AlanWalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. A non-empty text that arrives while the service is
                // stopped and a real title is showing becomes an empty string, so text "X" after a
                // stop with title "Y" blanks the title.
                String message = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("ma.music.aghani.AlanWalker.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; null messages are ignored.
                String message = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * On a background thread, checks each playlist row's cache record against the files on disk
     * and the player state, then redraws rows if anything changed. The activity reference gives it
     * the playlist and both services.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio585498 activity;

        CacheSyncTask(Audio585498 activity)
        {
            this.activity = activity;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground; nothing is redrawn after a cancel.
            Boolean changed = (Boolean) result;

            if (!isCancelled())
            {
                if (changed && this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            // Nothing is checked without both a playlist and a cache service.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // Both preference flags are read once per run.
                boolean isCaching = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    // inuse means the service plays this playlist; otherwise current is an empty
                    // placeholder item that every match below compares against.
                    boolean inuse = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (inuse)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }

                    final int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;

                        // check if current item is playing
                        boolean isServiceTrack = item.matches(current);

                        // check cache status of track
                        if (this.activity.cacheService.isCached(url))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            // A pinned record keeps its pin only while caching is on and its file
                            // exists. An unpinned DOWNLOADED record is pinned when both hold, and
                            // otherwise its status falls back to NONE.
                            if (cacheItem.pinned)
                            {
                                if (!(isCaching && this.activity.cachedFileExists(cacheItem.cacheFile)))
                                {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isCaching && this.activity.cachedFileExists(cacheItem.cacheFile))
                                {
                                    this.activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Besides the auto-download retry, a PLAYING or STREAMING record
                            // becomes STOPPED when the service is on another list or is not
                            // playing this row.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download set, a QUEUED remote non-live item is downloaded
                            // again.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // try to download song again
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    this.activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!inuse || !isServiceTrack))
                            {
                                // fix stale playing status
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // update status of the current track
                        if (inuse && isServiceTrack)
                        {
                            // The service's row becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state continue leaves it
                            // untouched.
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            this.activity.cacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the player service only pins are checked; play states are left as
                    // they are.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (this.activity.cacheService.isCached(url))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            if (cacheItem.pinned)
                            {
                                if (isCaching && this.activity.cachedFileExists(cacheItem.cacheFile))
                                {
                                    continue;
                                }

                                this.activity.cacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (isCaching && this.activity.cachedFileExists(cacheItem.cacheFile))
                                {
                                    this.activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            // Boxed because AsyncTask here has an untyped result.
            return new Boolean(changed);
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcasts from PlaylistManager.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {

        }

        /**
         * LOADED and EXPANDED adopt the manager's playlist with the persisted modes, sync it with
         * the service and rebind rows; LOADED also saves it back and refreshes the footer.
         * NOT_LOADED starts an expansion, and an expansion result or expansion error hides the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // only transfer to the service if it plays this playlist or none
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // isPlayingPlaylist, computed just above, compares against the list about to be
                // replaced, so it must be taken before the assignment below; a service with no
                // playlist also qualifies.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // retrieve playlist from playlist manager
                Playlist managerList = Audio585498_PlaylistManager.getCurrentPlaylist();
                if (managerList != null)
                {
                    // The manager's static playlist becomes this activity's playlist.
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList so that rows show the index taken from the
                    // service.
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // rewrite playlist
                    savePlaylist();

                    // The service gets the new list only when it played the old one or had none.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The footer and the paused blink follow the new list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist was not saved -- expand it
                expandPlaylist();
            }
            else if ("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // only transfer to the service if it plays this playlist or none
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // retrieve playlist from playlist manager
                Playlist managerList = Audio585498_PlaylistManager.getCurrentPlaylist();
                if (managerList != null)
                {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has finished, so the spinner goes away even when the manager returned
                // no list.
                hideRefreshItem();
            }
            else if ("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("ma.music.aghani.AlanWalker.Audio585498.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS");
                if (message == null)
                {
                    return;
                }

                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the screen, by hiding the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status)
                {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    {
                        break;
                    }

                    case ERROR_EXPANDING:
                    {
                        hideRefreshItem();
                        break;
                    }
                }
            }
        }
    }
}
