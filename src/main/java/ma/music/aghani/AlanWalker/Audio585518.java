/*
 * Runs a playlist screen for the app's audio player. The playlist is built from resource arrays or
 * obtained from Audio585518_PlaylistManager, listed in a RecyclerView and played by AudioService,
 * which the activity commands with start-service intents and reads through the bound instance.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * service and manager broadcasts are handled only in between. Shuffle and repeat modes live in one
 * named preferences file and are copied onto each new playlist. Row context menus use the group id
 * as the action and the item id as the row index.
 */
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
 * Audio player screen for one playlist. It binds to AudioService while started and receives the
 * service's state through local broadcasts. It keeps the activity's playlist and the service's
 * playlist in step. Loading, expanding and saving the playlist go through
 * Audio585518_PlaylistManager, which receives and returns playlist objects through its current
 * playlist slot.
 */
public class Audio585518 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Keys in the activity-private preferences written by savePlaybackState. LISTINDEX is read
     * back by refreshPlaylistView to scroll the list, while PLAYERSTATE and CURRENT_TRACK are only
     * written here. STATUS_TEXT keys the title text in the instance-state bundle.
     */
    protected static final String LISTINDEX = "listIndex";
    protected static final String PLAYERSTATE = "playerState";
    protected static final String CURRENT_TRACK = "currentTrack";
    protected static final String STATUS_TEXT = "StatusText";

    /**
     * Last swatch other than -1 given to onToolbarSwatchReady, painted as the controls background.
     */
    private int swatchColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share fallback text uses it.
     */
    int appNameId = -1;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is absent. Several paths
     * compare it with the no_track string to decide whether a status or error message may be
     * overwritten, and it is saved under STATUS_TEXT.
     */
    private String statusText;

    private static boolean enabled = true;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index of a sound request
     * that waits for a permission dialog or the write-settings screen; -1 means nothing waits.
     * Each path that finishes a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart by PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for buttons, text and a mode indicator that is on,
     * inactiveColor for one that is off. Both start equal and are recomputed by applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Bound service instance, set in onServiceConnected and cleared only in onDestroy, so it can
     * outlive an unbind; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true, then
     * clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * When null, the cache actions in onContextItemSelected send DOWNLOAD or DELETE intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. It can be null until the manager answers; a LOADED or EXPANDED
     * broadcast replaces it, and onServiceConnected swaps in the service's instance when both are
     * the same playlist.
     */
    private Playlist playlist;

    /**
     * Content view of track info dialog 2, inflated by onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for track info dialog 2. showTrackInfo fills them, onPrepareDialog
     * displays them, and they round-trip through the instance-state bundle so the dialog can be
     * rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared by showTrackInfo
     * or a cancel, and saved as GettingTrackInfo so onCreate knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for dialog 3; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isDifferentFromLastBad to skip a stream page already known to fail. Being
     * volatile, a write from any thread is visible to the UI thread's reads.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts this screen's resource arrays. It routes onCreate to
     * the manager, and makes onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and whenever refreshPlaylistView or onServiceConnected has acted on it;
     * while it is true, either path plays track 0.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the toolbar refresh item or null. refreshAnimating records an animation asked
     * for before the item existed, and refreshPending says the menu must keep the refresh item.
     * The last two survive recreation through the bundle.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshPending;

    /**
     * True while track info dialog 2 is up; the dialog's OK and cancel clear it. onCreate reads
     * the saved value to choose the load age.
     */
    boolean showingTrackInfo;

    // Customizable options with defaults
    private boolean ringtoneEnabled = true;
    /**
     * Each flag both adds its context-menu entry and lets the matching group in
     * onContextItemSelected run.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share toolbar action; when false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    // Runtime controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so background fetch
     * callbacks can post dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    // If >= 0 then set playlist to track at this index and start playing
    private int autoPlayTrack = -1;

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs after bindService succeeds, whether the bind came from onStart or from playTrack.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service; its result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // serviceBinding stays true here; onStop clears both flags together.
            serviceBound = true;

            // Redraws the controls now that position and duration can be read.
            updatePlayerUi();

            // Check to see if service was paused while app was paused or stopped
            if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            // Replace older version of playlist in service with
            // playlist object for activity
            if (playlist != null && audioService != null)
            {
                // There are three cases. If the service already has this playlist, the activity
                // adopts the service's instance. If it has a different non-empty playlist, that
                // one is left playing. If it has none or an empty one, it is given the activity's.
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    // Example: the user returns to this screen while track 5 plays. The service
                    // list passes isSamePlaylist, so the adapter is pointed at it and the row
                    // highlights follow the service's current index.
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // Using same playlist instance as service is important
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or absent service playlist takes the activity's instance, so later
                    // play intents index into the same list the user sees.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }

                // Final check from autoPlayTrack, autoPlayFirst
                if (autoPlayTrack >= 0)
                {
                    // This runs after the playlist hand-off, so the play request uses this
                    // playlist. Example: AutoPlayTrack 3 in the launch intent plays row 3 once;
                    // resetting the field to -1 keeps a later reconnect from playing it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences rather than from the playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects audio_cache.dat first, then requests a load of this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio585518_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Blinks the current time display while playback is paused
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable()
    {
        // Each tick flips the current time view between visible and invisible, with
        // ProgressBlinker setting the timing. stopBlinking forces the view back to visible because
        // a stop can land on an invisible phase.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the position from the service and posts itself again after 1000 ms only while the
        // service reports playing. The chain therefore ends on its own when playback pauses or
        // stops, and updatePlayerUi starts it again.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 means the service has none, so the time text shows 0:00.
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

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Audio585518.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Get a string describing the track for the share action
    private String describeItem(AudioItem item)
    {
        // Builds the label first and then wraps it in the listening_to string, so the result is
        // that string even for a null item.
        String label = "";

        if (item != null)
        {
            // Description is "<title> (<album>, <artist>, <year>) [[ ]<url>]"
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Worked example: title Song, album A, no artist and year 1999 give Song (A,
                // 1999). Album and artist alone give Song (A, B). With no album, artist and year
                // give Song (B, 1999). Nothing is added when all three are empty.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";

                    if (hasAlbum)
                    {
                        details = details + album;

                        if (hasArtist)
                        {
                            details = details + ", " + artist;
                        }

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details = details + artist;

                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    details = details + ")";

                    title = details;
                }

                // A track with a URL label gets its uri after a space, e.g. Song (A, 1999)
                // followed by the uri.
                if (item.hasUrlLabel())
                {
                    if (title.length() > 0)
                    {
                        // Separate url with a space
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                label = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // With no title, the uri alone is the label; with neither, the label stays empty.
                label = item.uri;
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Carries out a ringtone, notification or alarm sound change once storage write access is
     * held. If access is granted, it acts at once and clears the pending pair. If the user refused
     * before, it shows a rationale whose OK asks again; otherwise it asks directly. Those two
     * paths return with the pair still set, because onRequestPermissionsResult reads
     * pendingItemIndex.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        // Save the request for onRequestPermissionsResult()
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if user has granted write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused before without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission was requested and get user to grant it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request reuses pendingRequestCode, so
                                    // onRequestPermissionsResult can map it back to the sound
                                    // type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reissue permission request and return
                                        ActivityCompat.requestPermissions(Audio585518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    // Any other button value is handled like cancel.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Reset saved request code(s)
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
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
                                // Reset saved request code(s)
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

                return;
            }

            // request the permission from user
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

            // User will respond to the permission dialog asynchronously
            return;
        }

        // Permission has already been granted; request codes match the context menu groups
        switch (requestCode)
        {
            // Request codes equal the context-menu groups: 1 ringtone, 2 notification, 3 alarm.
            // Any other code changes nothing but still clears the pending pair.
            case 1:
            {
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Reset saved request code(s)
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist. maxAgeMillis is passed through as
     * MAX_AGE_MILLISECS; callers pass DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The action targets this screen's manager; the answer arrives later as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent i = new Intent("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.action.LOAD", null,
                this, Audio585518_PlaylistManager.class);

        // Same file name that savePlaylist and expandPlaylist use, so the load reads what they
        // wrote.
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585518_playlist.json");
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Passes one listener to both buttons, which tells OK from Cancel by the which argument. The
     * cancel listener covers a dismissal without a button, such as back.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    // Track info tasks call this to show retrieved info in dialog
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Called when a fetch ends. Clearing metadataTask and trackInfoItem at once marks the
        // fetch as over on the calling thread. The dialog work is posted to uiHandler, so a
        // background callback can call this.
        metadataTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops progress dialog 3 so the next request builds a fresh one; dialog 2
                    // then shows the result.
                    removeDialog(3);

                    trackInfoShoutcast = "";

                    // Compared by reference with the empty instance, which marks a stream without
                    // info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String lineTerm = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        // Example: item title Radio and stream title Song give Radio, two line
                        // separators, then Song.
                        if (shoutcastInfo.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = trackInfoTitle + lineTerm + lineTerm +
                                    shoutcastInfo.getStreamTitle();
                        }

                        String status = getString((shoutcastInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = status + lineTerm +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineTerm +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineTerm +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineTerm +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // These are blank, so onPrepareDialog hides the artist, album and year rows
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor; any other mode resets the drawable
     * and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        // The view is looked up on each call; a layout without the indicator makes this a no-op.
        int color = inactiveColor;

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which can be another
     * instance. It then stores the mode under PLAYLIST_MODE and updates the icon; a null or empty
     * message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Turning shuffle on reorders the list now; turning it off only changes the mode
            // field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Also copy to playlist in service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle service playlist unless it holds the same items as this one
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode
        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                // Stored as the enum constant name. getShuffleMode parses it with valueOf, which
                // throws IllegalArgumentException for a name that no longer exists, so renaming
                // constants affects stored settings.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        int color = inactiveColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (repeat)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ONE_TRACK:
                {
                    color = activeColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter before the activity's playlist field changes.
     * The mode is then stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode
        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when force is true and the service
     * holds this playlist. Example: force true while the service plays another screen's playlist
     * still shows play. Missing buttons are looked up lazily and skipped if absent.
     */
    private void updateControlButtons(boolean force)
    {
        boolean isPlaying = (force && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check for attempt to rescrape same page if a previous attempt to
     * get info from it failed.
     *
     * @param url  page to scrape
     * @return  true if it is not null and differs from the last bad one.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        // Example: with lastBadHtml holding page X, asking for X returns false, any other url
        // returns true, and a null url returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    // True if the cache file at the given path exists
    private boolean isCacheFilePresent(String path)
    {
        // False when the cache service is not connected or the path is null or empty; otherwise
        // the service maps the stored name to a path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * From API 23 on, the app must hold the special write-settings permission, checked with
     * Settings.System.canWrite. Every ringtone-type action checks this before the storage
     * permission.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        // Older OS versions need no permission
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as having phone service. PHONE_TYPE_NONE, reported by devices
        // without telephony, hides the ringtone entry and blocks ringtone setting.
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Saves the request, then explains why access is needed. OK opens the system write-settings
     * screen with request code 50, and onActivityResult resumes through setSoundWithPermission,
     * which may still ask for storage access. Cancel clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        // Save for onActivityResult()
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Explain why the permission was requested and get user to grant it
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen to grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:ma.music.aghani.AlanWalker"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Reset saved request code(s)
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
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
                        // Reset saved request code(s)
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped.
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

    // Sets total time display on player UI, if used
    private void setTotalTime(String time)
    {
        // The view is looked up once and cached; a layout without it ignores the call.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Takes activeColor from the argument, or for -1 from the toolbar theme's foreground, keeping
     * the old value if the theme attribute does not resolve. It derives inactiveColor from
     * activeColor and tints the player controls. Shuffle and repeat get inactiveColor until
     * updateShuffleIcon or updateRepeatIcon tint them again.
     */
    private void applyThemeColors(int swatch)
    {
        // Opaque white, 0xFFFFFFFF, equals -1 as an int, so a white argument also takes this theme
        // branch.
        if (swatch == -1)
        {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeWrapper(this, themeId));
            }
        }
        else
        {
            activeColor = swatch;
        }

        // Without a resolvable toolbar theme, the inactive color equals the active one.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a stored rather
     * than live item, and phone service when the type is a ringtone. Each failure ends in a long
     * toast, and a pendingItemIndex of -1 fails the index check. SetRingtoneService makes the
     * change, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem ai = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                if (ai != null)
                {
                    if (ai.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Set the ringtone from SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Sets current time display on player UI, if used
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the activity playlist's current index, then hands that same instance to the service
     * with a play intent for trackIndex. The item comes from the adapter, so before the adapter
     * exists or while the service is unbound nothing is sent, though the index is still set. If
     * unbound, it binds with the play intent, and onServiceConnected redraws the controls.
     */
    private void playTrack(int trackIndex)
    {
        // Update playlist in this activity
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playing item at index
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (ai != null && audioService != null)
        {
            // Use same playlist here with service, but start at track index
            audioService.setPlaylist(playlist);
            // startIndex 0 goes with every playlist hand-off in this class.
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type)
    {
        int resId = -1;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so saved state and the no_track comparisons see the
        // text even when the view is missing.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the bundled resource arrays. The new playlist
     * is set with setCurrentPlaylist before startService so it is there when the manager runs. The
     * refresh animation started here stops on PLAYLIST_EXPANDED or on an expanding error.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585518_PlaylistManager.class);

        // Create new playlist object to be saved after expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder as the playlist that onCreate builds from resources.
        builder.folder = "Audio585518/playlist_1022276_532887_585518";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Using the class name as the id matches the builder in onCreate, so playlists from either
        // route share one id.
        builder.id = this.getClass().getName();

        Audio585518_PlaylistManager.setCurrentPlaylist(builder.build());

        // Put builtin resource ids in intent for the playlist manager
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585518_track_files);
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585518_track_titles);
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585518_track_descriptions);
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585518_track_types);
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585518_playlist.json");
        // Asks the manager to write the JSON file after expanding, which is why the EXPANDED
        // handler does not call savePlaylist.
        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        // If the menu is not yet built, the request is held in refreshAnimating.
        startRefreshAnimation();
    }

    // Replace older version of playlist in recycler view adapter with playlist object
    private void refreshPlaylistView()
    {
        // Points the list at the current playlist, creating the adapter on first use. It then
        // restores the saved scroll position and may start autoplay.
        PlaylistAdapter adapter = null;

        if (recyclerView == null)
        {
            return;
        }
        else if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio585518));
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to row 0 when nothing was saved.
            int trackIndex = preferences.getInt(LISTINDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        // Start playing selected track if service is active or paused on another playlist
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: with the service paused on another screen's playlist and AutoPlayTrack
                // 2, row 2 plays here. When the service is paused on this playlist or is playing
                // anything, playback is left alone. The request is dropped either way; if the
                // service is not yet connected, onServiceConnected handles it instead.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Uses a fixed file name rather than getPreferences, so the modes are not tied to this
        // activity class, unlike LISTINDEX.
        return getSharedPreferences("ma.music.aghani.AlanWalker" + ".AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Get repeat mode preference
        SharedPreferences settings = getPrefs();
        // A missing key gives OFF; a stored name that is no longer a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null)
        {
            // Use value in playlist as fallback
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            // Final fallback, get value from service, if bound
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            // Default value
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get shuffle mode preference
        SharedPreferences settings = getPrefs();
        // Same scheme as getRepeatMode, with a missing key giving SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = (settings != null) ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null)
        {
            // Use value in playlist as fallback
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            // Final fallback, get value from service, if bound
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            // Default value
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Save position in list view so it can be restored when leaving activity
    private void savePlaybackState()
    {
        int trackIndex = 0;

        if (layoutManager != null)
        {
            // Records the first fully visible row, not the playing track, so the list reopens
            // where it was scrolled.
            trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Default to first item if we are not on one
            if (trackIndex == RecyclerView.NO_POSITION)
            {
                trackIndex = 0;
            }

            // Writes only when layoutManager exists; the player state and current index are added
            // only when a playlist exists.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(LISTINDEX, trackIndex);

                    if (playlist != null)
                    {
                        editor.putString(PLAYERSTATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this playlist, whether it is playing, paused or stopped.
        // Most service broadcasts and controls act only when this holds.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // The refresh item's icon is replaced by a progress layout until stopRefreshAnimation
            // clears the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            // Start once the menu item exists
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Cleared even when no item exists, so a held request is dropped.
        refreshAnimating = false;
    }

    // Update seek bar, times, title and buttons from the audio service
    private void updatePlayerUi()
    {
        // Looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Without a seek bar, nothing at all is updated.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Keeps a status or error message already on screen; only a missing title or
                    // the no_track text is replaced with the service's title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String current;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown and shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second updater, which stops itself when playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the updater's own setProgress calls. The service
                        // seeks only when it holds this playlist, but the time text follows the
                        // thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Passing isPlaying as force shows pause only while audio plays.
                updateControlButtons(audioService.isPlaying());
                return;
            }

            // Idle state, used when the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        Intent i = new Intent("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.action.SAVE", null,
                this, Audio585518_PlaylistManager.class);

        i.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585518_playlist.json");
        // The manager reads the playlist from its current slot, so the slot is filled before the
        // request starts. The same JSON file as loadPlaylist is used.
        Audio585518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    /**
     * Does nothing before the current time view has been found.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Carry the service's current track over to a newly loaded playlist and give it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service a freshly loaded playlist without losing its place. If the service
        // holds a different playlist, it is left alone. Otherwise the new list takes the service's
        // current track index and player state and then becomes the service's playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.getLock();

                // When the service still holds the activity's old instance, the index lookup is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A different playlist in the service ends the method here, before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Set index if service has different track in that position
                    int newIndex = servicePlaylist.getCurrentIndex();

                    // Keeps the service index when its item is still the service's current track;
                    // otherwise it searches the new list, first by item and then by uri. Example:
                    // if the item at the service's index is no longer its current track and that
                    // track sits at index 4 of the new list, newIndex becomes 4.
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem newTrack = audioService.getCurrentItem();

                        if (newTrack != null)
                        {
                            newIndex = newPlaylist.indexOf(newTrack);

                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copies the playing, paused or stopped state so the rows show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // startIndex is reset as in every other hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Audio Service receiver class definition
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore if player is not for this playlist
            if (!isPlaylistPlaying())
            {
                return;
            }

            // The state extra must name an AudioService.PlayerState constant; a missing or unknown
            // name makes valueOf throw.
            if ("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.STATE");
                intent.getIntExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Resets the controls to idle. The title text is cleared only when it shows a
                    // message other than no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Show 0 on current time count-up display
                        setCurrentTime("0:00");

                        // Hide pause button and show play button
                        updateControlButtons(false);

                        stopBlinking();

                        // Clear a status message other than the no track text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Shows pause while the track loads and restarts the time at 0:00.
                    case Preparing:
                    {
                        // Set track title on title display in activity from info in AudioService
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Hide play button and show pause button
                        updateControlButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Show 0 on current time count-up display
                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        // updatePlayerUi sets the maximum, position and title, and restarts the
                        // updater.
                        updatePlayerUi();

                        // Hide play button and show pause button
                        updateControlButtons(true);

                        stopBlinking();
                        break;
                    }

                    // The play button comes back, and the time blinks until the next state.
                    case Paused:
                    {
                        // Show play button and hide pause button
                        updateControlButtons(false);

                        // Blink the current time while paused
                        startBlinking();

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Update item playing/paused/cached status display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows show playing and paused marks, so every state change redraws them.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored until a seek bar has been found; a missing position extra reads as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("ma.music.aghani.AlanWalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // While stopped, a status message gives way to a blank title, not to the
                    // now playing text
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE");

                // Display error message in now-playing slot
                if (message != null)
                {
                    // The message also becomes statusText, so updatePlayerUi keeps it instead of
                    // writing the track title over it.
                    setTrackTitle(message);
                }
            }
        }
    }

    // This receiver gets broadcasts from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither broadcast needs handling here
            if (!"ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "ma.music.aghani.AlanWalker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // This receiver gets broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's answers to load, expand and save requests. PLAYLIST_SAVED is
         * registered in onStart but matches no branch here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Computed before playlist is replaced, so it compares the service's list with the old
            // activity playlist.
            if ("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Service playlist matches old when activity playlist used to initialize service
                boolean replaceServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Reads the result from the manager's current slot.
                Playlist newPlaylist = Audio585518_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // Set local reference to new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshPlaylistView, so the list is drawn with the index carried
                    // over from the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back with the stored modes and the carried-over index.
                    savePlaylist();

                    // A service with no list, or with the old version of this one, now takes the
                    // new instance.
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Check to see if service was paused while app was paused or stopped
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved file to use, the playlist is built from resources; the full chain
                // is loadPlaylist, NOT_LOADED, expandPlaylist, EXPANDED.
                expandPlaylist();
            }
            else if ("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Service playlist matches old when activity playlist used to initialize service
                boolean replaceServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same steps as PLAYLIST_LOADED but without savePlaylist, since the expand request
                // asked the manager to save.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio585518_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // Set local reference to new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager's slot is empty.
                stopRefreshAnimation();
            }
            else if ("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by stopping the spinner.
                String statusName = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Audio Cache Service receiver class definition
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Synchronizes the cache map with the current playlist items
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground dereferences it.
         */
        Audio585518 activity;

        /**
         * Runs off the UI thread. It walks the playlist and corrects each cached entry's flag and
         * state through the cache service, checking isCancelled before each item. It returns true
         * if anything changed, so onPostExecute redraws the list.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every pinned entry is unpinned and every downloaded one
                // is reset to NONE.
                boolean keepPinned = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // servicePlaying means the service holds this playlist; the service's track is
                    // matched against each item to find the row to mark.
                    boolean servicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isServiceTrack = (item.matches(serviceTrack));

                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry keeps its pin only while caching is on and its
                                // file exists.
                                if (cacheItem.pinned)
                                {
                                    // Clear 'pinned' flag if file was deleted
                                    if (!(keepPinned && activity.isCacheFilePresent(cacheItem.cacheFile)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded, unpinned entry is pinned if caching is on and
                                    // its file exists, or else reset to NONE.
                                    if (keepPinned && activity.isCacheFilePresent(cacheItem.cacheFile))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Implement auto-download setting
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked playing or streaming that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    if (!servicePlaying || !isServiceTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Overwrite items with playing or paused tracks
                            if (servicePlaying && isServiceTrack)
                            {
                                // The service's track overrides whatever state the steps above
                                // left: STREAMING or PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Do same as above, but without dependencies on local player
                    int size = activity.playlist.size();

                    // Without a bound service, only the pin and download checks run, and play
                    // states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    // Clear 'pinned' flag if file was deleted
                                    if (!(keepPinned && activity.isCacheFilePresent(cacheItem.cacheFile)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepPinned && activity.isCacheFilePresent(cacheItem.cacheFile))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed explicitly for the Boolean result type.
            return new Boolean(changed);
        }

        // Make UI changes after synch is finished
        @Override
        protected void onPostExecute(Boolean result)
        {
            boolean changed = result.booleanValue();

            // A cancelled task does not touch the list.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    // Handle clicks on playlist item
    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0)
        {
            return;
        }

        // Start playing selected track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Show context menu for playlist item selected
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry's group id names the action, and its item id carries the row index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3
        // alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            // Show song title as menu title
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Option for ringtone is suppressed if there is not a phone service
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585518_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the write settings screen
        if (requestCode == 50)
        {
            // Code 50 is the write-settings screen opened by requestWriteSettings. A grant resumes
            // the saved request, which may next ask for storage access, and a refusal clears it.
            if (canWriteSettings())
            {
                // Continue pending set sound action
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Cancel item action(s)
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over this playlist and plays its current index, or index 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Send play request to AudioService
                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                i.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Send pause request to service
                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                // Send stop request to service
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Press previous button
            if (isPlaylistPlaying())
            {
                // When the service holds this playlist, the service moves. Otherwise only the
                // local current index moves and the rows redraw, without starting playback.
                Intent i = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(i);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Press next button
            if (isPlaylistPlaying())
            {
                Intent i = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(i);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem ai = null;
        // The item id is the row index and the group id is the action, as set by
        // onCreateContextMenu.
        int index = item.getItemId();

        // Check to see if ID represents no selection
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Use group ID to determine context menu choice
        switch (item.getGroupId())
        {
            // Groups 1 to 3 check write-settings access first and storage access inside
            // setSoundWithPermission; both checks may finish later through a callback.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Check to see if the app has write settings permission
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        // Launch an intent to request permission to write settings
                        requestWriteSettings(1, index);
                    }

                    return true;
                }

                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    // Check to see if the app has write settings permission
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        // Launch an intent to request permission to write settings
                        requestWriteSettings(2, index);
                    }

                    return true;
                }

                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    // Check to see if the app has write settings permission
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        // Launch an intent to request permission to write settings
                        requestWriteSettings(3, index);
                    }

                    return true;
                }

                break;
            }

            case 4:
            {
                // Builds the share text with describeItem and falls back to the app name when the
                // text is empty.
                if (shareEnabled)
                {
                    // Share option was chosen
                    Intent intent = null;

                    if (playlist != null)
                    {
                        ai = playlist.getItem(index);

                        if (ai != null)
                        {
                            String text = describeItem(ai);

                            // Use fallback if empty string was returned
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }

                            // Create intent to show system chooser for share action
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    // Run the intent if it was created
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6:
            {
                ai = (playlist != null) ? playlist.getItem(index) : null;

                if (ai != null)
                {
                    ai.source.isLive();

                    // Set before showDialog(3), because onPrepareDialog reads it to pick the
                    // fetch.
                    trackInfoItem = ai;

                    // onPrepareDialog() starts fetching info for trackInfoItem
                    showDialog(3);
                }

                break;
            }

            case 11:
            {
                // Download the file and play it when finished
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only stored, cacheable tracks are downloaded; live streams are skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Two request codes from RequestCodeGenerator.next keep the two PendingIntents
                        // apart. PendingIntents that differ only in extras are treated as one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist chosenPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // Play file after finishing download
                        Intent playIntent = new Intent("ma.music.aghani.AlanWalker.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The delayed play intent carries the row, this playlist's id, the
                        // manager's action prefix, the title and a pending load of the saved JSON
                        // file.
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", index);
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);

                        if (chosenPlaylist != null)
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_ID", chosenPlaylist.id);
                        }

                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_MANAGER_PREFIX", Audio585518_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TITLE", trackTitle);
                        }

                        // Restore playlist from stored JSON file
                        Intent loadPlaylistIntent = Audio585518_PlaylistManager.createLoadIntent(this, "Audio585518_playlist.json");
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent ends the action with a toast; returning true still
                        // marks the item as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service downloads directly; otherwise a DOWNLOAD
                        // intent with the same autoplay data starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", true);
                            intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12:
            {
                // Download the file without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // Downloads without autoplay.
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // Cancelling needs the connected cache service; without it, nothing
                        // happens.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Select track to be played
            case 14:
            // Both groups play the row as a tap would.
            case 15:
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause here, and stop below, act only if the service holds this playlist and the row
            // is its current track.
            case 16:
            {
                // Pause track if playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);

                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(i);
                }

                break;
            }

            case 17:
            {
                // Stop track if playing
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);

                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(i);
                }

                break;
            }

            case 18:
            {
                // Reset playback position of the track to its beginning
                boolean updated = false;

                if (audioService != null && playlist != null)
                {
                    boolean sameAsService = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                    // The current track seeks to 0 and its stored progress is reset too. Any other
                    // row only has its stored progress reset, which needs the cache service.
                    if (sameAsService)
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        }

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUrl(index), 0);

                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19:
            {
                // Delete local audioItem file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reaches this line, including one whose enabled flag was false and
        // that did nothing.
        return true;
    }

    // Create an activity instance using data saved or passed via an intent
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585518_activity_title);

        // Inflate stubbed view for player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own id in place.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            // Hide holder view if could not inflate layout
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play button action
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause button action
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev button action
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        // Next button action
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator toggle
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setOnClickListener(this);
        }

        // Repeat indicator toggle
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getNameId(this);
        }

        // True if track info is being shown or fetched by the previous instance
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // A dialog that was up, or a fetch in progress, marks track info as being restored.
            // That choice later makes the load pass 0 instead of one day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts the last title or message back on screen.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh flags and playlistExpandable come from the bundle; the manager-busy
            // branch below relies on them.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null)
        {
            // Set initial track after loading or expanding
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Unless the manager is loading or expanding, an expandable playlist is loaded through the manager, and its
        // NOT_LOADED answer leads to expanding. A playlist that is not expandable is built here
        // directly from the resource arrays.
        if (!Audio585518_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, the resource arrays decide the route.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585518_track_types,
                    R.array.Audio585518_track_files);

            if (playlistExpandable)
            {
                // The refresh action is kept for expandable playlists.
                refreshPending = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Create playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio585518/playlist_1022276_532887_585518";

                Playlist.PlaylistBuilder resourceBuilder = builder.setFromResources(this,
                        R.array.Audio585518_track_files,
                        R.array.Audio585518_track_titles,
                        R.array.Audio585518_track_descriptions,
                        R.array.Audio585518_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();

                playlist = resourceBuilder.build();

                // Built synchronously, so the list shows at once without a round trip to the
                // manager.
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start computes these; with a bundle they were restored above.
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585518_track_types,
                    R.array.Audio585518_track_files);
            }

            // Show progress while the playlist manager is loading
            if (Audio585518_PlaylistManager.isExpanding(this))
            {
                // A load in progress shows no spinner; an expand does.
                startRefreshAnimation();
            }
        }

        // Use music volume for our audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme path in applyThemeColors; onToolbarSwatchReady can change the
        // colors later.
        applyThemeColors(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Dialog 2 is created once and filled again by onPrepareDialog each time it is shown.
            case 2:
            {
                // Create track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // and onSaveInstanceState read.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            // Dialog 3 is an indeterminate progress dialog shown while a fetch runs.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates it again and onPrepareDialog starts a new fetch.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            Audio585518.this.removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Draw the activity menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action if it is enabled
        if (showShareAction)
        {
            // Promoted to an always-visible action with the share icon.
            MenuItem actionItem = menu.findItem(R.id.share);

            if (actionItem != null)
            {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionItem != null)
                {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        // refreshPending holds only for expandable playlists, so the spinner item exists only for
        // them.
        if (refreshPending)
        {
            // Get reference to animated action button
            refreshItem = menu.findItem(R.id.refresh);

            // Start the animation requested before the menu existed
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;

            // Remove the refresh action
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Show an ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch before the activity goes away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        // The paused-time blink would go on posting to this finished activity.
        progressBlinker.stop();
        // Dropping the reference stops service calls from late callbacks, since they check for
        // null.
        audioService = null;

        super.onDestroy();
    }

    // Handle clicks on action bar items
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // didRun false passes the item to super, including after the shuffle items have set the
        // mode.
        boolean didRun = true;

        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didRun = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didRun = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat items act only when there is a playlist.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    didRun = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    didRun = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    didRun = false;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // Save player data
                savePlaybackState();

                // Refresh playlist and browser
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                // Generate a sharing intent for current status or selected track
                String text = "";

                // Prefers the service's track, then the current row of this playlist, then the app
                // name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    // Append URL if the track has one
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrlLabel())
                    {
                        if (text.length() > 0)
                        {
                            // Separate url with a space
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Uses the activity playlist's current row when the service has no track.
                    text = describeItem(playlist.getCurrentItem());
                }

                // Use fallback if empty string was returned
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                // Create intent to show chooser
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }

            default:
            {
                didRun = false;
                break;
            }
        }

        if (!didRun)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Persist list position and playback state
        savePlaybackState();

        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Fills the views only while showingTrackInfo is set and the view exists. The
                // artist, album, year, stream and description rows are each hidden along with
                // their heading and divider when their text is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist line
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album line
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year line
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast line
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description line
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // trackInfoScrollY puts back the offset saved before a
                                // configuration change.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                // Chooses the fetch by item kind: live streams go to MetadataFetchTask, bundled
                // assets to AssetInfoTask with a file descriptor, and other items to HtmlInfoTask
                // with their uri.
                final AudioItem ai = trackInfoItem;

                if (ai != null)
                {
                    if (ai.source.isLive())
                    {
                        // Fetch stream info unless the same page failed before
                        if (isDifferentFromLastBad(ai.uri))
                        {
                            trackInfoItem = ai;

                            // StreamInfoListener receives the stream info for this item.
                            MetadataFetchTask.DownloadListener callback = new StreamInfoListener(this, ai);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                        else
                        {
                            // Pass dummy shoutcast info
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = ai;

                        MetadataCallback callback = new TrackTagsCallback(this, ai);

                        // Asset items are opened from the APK assets by path.
                        if (ai.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            try
                            {
                                // Read from asset folder
                                String assetPath = ai.uri;

                                // Example: folder "music" and URL "a.mp3" give the asset path
                                // "music/a.mp3". A null or empty folder, or no playlist yet as
                                // when a rotation restores this dialog, leaves the URL as it is.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }

                                // openFd throws IOException for an asset that is missing or stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();

                                // Clearing the fetch fields before posting keeps
                                // onSaveInstanceState from recording a fetch that is no longer
                                // running.
                                metadataTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new ShowTrackInfoRunnable(this, ai));
                                }
                            }
                        }
                        else
                        {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                }
                else
                {
                    // No item to fetch info for; close the progress dialog
                    if (uiHandler != null)
                    {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }
        }
    }

    // Enable and disable menu items before menu is shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode checkmark
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu sub = menuItem.getSubMenu();

            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Checks the submenu entry that matches the stored shuffle mode.
                menuItem = sub.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode checkmark
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu sub = menuItem.getSubMenu();

            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF stays the choice if the switch matches nothing.
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                menuItem = sub.findItem(id);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
            {
                // A grant carries out the saved row's change; a refusal or an empty result does
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset saved request code(s)
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists refresh on return: an EXPANDED status expands again, and a
        // SAVED status reloads the file with a one-day age.
        super.onRestart();

        // Check for playlist that supports expanding
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Audio585518_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Get saved JSON playlist
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across the configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        {
            // Saved only while a fetch runs; onCreate treats its presence as a restore of track
            // info.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            // Save scrolled position of dialog text
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // Reads the current scroll offset from the dialog so that onPrepareDialog can
                // restore it.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The keys mirror those read in onCreate.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Does the refresh menu action need to be restored?
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // Does the refresh menu action exist?
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);

        // Can the playlist be expanded?
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("ma.music.aghani.AlanWalker.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
            // The START intent with player type 0 binds, creating the service if needed, and
            // onServiceConnected finishes the set-up.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a second onStart without an
        // onStop does not register it twice.
        if (audioReceiver == null)
        {
            // IntentFilter flags tell service which broadcasts to send
            IntentFilter audioFilter = new IntentFilter("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED");
            audioFilter.addAction("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED");
            audioFilter.addAction("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED");
            audioFilter.addAction("ma.music.aghani.AlanWalker.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup AudioService receiver
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup SetRingtone receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for loading and expanding playlist broadcasts
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("ma.music.aghani.AlanWalker.Audio585518.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Setup PlaylistManager receiver
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates UI
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist in permanent storage if expandable
        if (playlistExpandable && !Audio585518_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so no second request is made while
            // one is in progress.
            savePlaylist();
        }

        // Cancel the task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from audio service, also while the bind is still in progress
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; stopRefreshAnimation
        // also clears refreshAnimating.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch to the player controls
     *
     * @param  swatch         Swatch color, or -1 if none
     * @param  contrastColor  Color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrastColor)
    {
        // -1 means no swatch: the controls background keeps its color, but the contrast color is
        // still applied.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The activity sets the layout
     */
    @Override
    protected void setContentView()
    {
        // Layout for this screen; onCreate then looks up the controls stub, the list and the ad
        // container by id.
        setContentView(R.layout.audio_main);
    }
}
