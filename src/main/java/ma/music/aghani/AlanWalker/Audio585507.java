/*
 * Drives a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and hands
 * playback to a bound AudioService through play, pause, stop, next and previous intents. A plain
 * playlist is built straight from resource arrays, while an expandable one comes from a playlist
 * manager service that loads, expands and saves it and answers with local broadcasts handled by
 * PlaylistManagerReceiver. The activity binds to the audio service in onStart and unbinds in
 * onStop, and AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons
 * in step with the service state. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the local and the service playlist. A track's context menu offers a track info
 * dialog, setting the track as ringtone, notification or alarm sound after the needed permissions,
 * sharing, and cache download actions.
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

// Audio activity class
public class Audio585507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the app-name string id, with -1 meaning it has not been looked up yet. onCreate fills
     * it once through AppInfo.getNameId, and the share paths pass it to AppInfo.getName when they
     * need a fallback text.
     */
    int appNameId = -1;

    /**
     * Created in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop, so it is set before any receiver work happens.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the fixed name and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        name = name.toLowerCase();
        return name + "_event";
    }

    // Fields for holding state while a permission is being requested.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which sound to set (1 ringtone, 2
     * notification, 3 alarm) and for which playlist index while a permission prompt or the
     * write-settings screen is open, because those answers arrive later in separate callbacks. A
     * value of -1 in both means nothing is pending, and each dismissal or result path resets them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Header colour from onToolbarSwatchReady, painted behind the playback controls; it keeps its
     * old value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Null until it is built from resource arrays in onCreate or delivered by the playlist
     * manager's broadcast. onServiceConnected may replace it with the service's own instance when
     * both describe the same list, after which changes through either reference reach one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * View references are looked up lazily and cached. onStop clears seekBar and trackTitleView,
     * so the next refreshPlayerUi looks them up again, and progressUpdater stops rescheduling
     * because it needs a non-null seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Its adapter is created on the first refreshPlaylistView call; until then getAdapter returns
     * null, which is why each redraw checks the adapter before calling notifyDataSetChanged.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * One Toast reused by showToast, so a rapid series of mode changes replaces the message text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starts as a fixed ARGB value; applyToolbarColors replaces it with the theme foreground or
     * the swatch colour. It tints the controls and the indicators in their on state.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Colour for the shuffle and repeat indicators in their off state. It is derived from
     * activeColor through the toolbar theme's secondary colour, or equals activeColor when no
     * toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It is
     * saved across recreation and read by onStop to decide on saving and by onRestart to reload or
     * re-expand.
     */
    private boolean playlistExpandable;

    // Fields for controlling playback.
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request to start track 0 once both the playlist and the service exist; onServiceConnected or
     * refreshPlaylistView acts on it and clears it. onCreate resets it to false.
     */
    private boolean pendingPlay;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever
     * of onServiceConnected and refreshPlaylistView first has both a playlist and a service
     * consumes it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    // These fields are used by the AudioService.
    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound turns true in
     * onServiceConnected. onStart binds only when both are false so binds do not stack, and onStop
     * unbinds when either is true so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The receivers live only between onStart and onStop: they are created and registered in
     * onStart and unregistered and nulled in onStop, and the null checks keep a receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // These fields are used by the AudioCacheService.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // The title text field is used to show status messages.
    private String statusText;

    // The blinker is used to blink the current time field while paused.
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so its posts run on the UI
     * thread; task callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the time blink
     * while paused. stopBlinking stops it and forces the view visible so it does not stay hidden,
     * and onDestroy stops it as well.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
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

    // The progress updater is used to update the seek bar.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label, then posts itself again
        // after 1000 ms only while the service is playing. Pausing or stopping therefore ends the
        // loop with no extra bookkeeping, and refreshPlayerUi starts it again.
        @Override
        public void run() {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The bar is still handed -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Asks the playlist manager service to load the saved list file, accepting it only if younger
     * than maxMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the not-loaded case falls back to expandPlaylist. Callers
     * pass DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, or 0 from onCreate while track info is
     * involved.
     */
    private void loadPlaylistService(long maxMillis)
    {
        Intent intent = new Intent("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.action.LOAD", null, this, Audio585507_PlaylistManager.class);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585507_playlist.json");
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(intent);
    }

    /**
     * Result of the storage permission request made by setSoundWithPermission, whose request codes
     * 1, 2 and 3 map to ringtone, notification and alarm. The track index comes from
     * pendingTrackIndex because the result arrives in a later callback. An empty grantResults
     * array, as when the request is interrupted, or a denial sets nothing. Every path, the default
     * included, clears the pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If the permission is granted, set the ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If the permission is granted, set the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If the permission is granted, set the alarm sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset the pending request code and track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shared by both permission prompts. OK and Cancel go to the same listener, which tells them
     * apart by its which argument, while back or an outside tap goes to cancelListener. Every way
     * of closing the dialog therefore either proceeds or clears the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Write-settings is a special grant only from API 23 on. Earlier releases need nothing, so the
     * method returns true there. Every sound-type choice passes this check first in
     * onContextItemSelected.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts the device as phone-capable when no TelephonyManager is returned; only an explicit
     * PHONE_TYPE_NONE gives false. A false result hides the ringtone context entry and makes
     * setRingtone refuse the ringtone type, while notification and alarm sounds still go ahead.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second gate after canWriteSettings: WRITE_EXTERNAL_STORAGE must be granted before
     * setRingtone runs. The pending pair is stored first, because two of the three paths finish
     * later in onRequestPermissionsResult. If already granted, the sound is set now and the pair
     * cleared; if a rationale is due, a dialog's OK button makes the request; otherwise the
     * request goes out directly with requestCode.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check to see if we need to provide a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests with pendingRequestCode, which was set just before the dialog
                // appeared. Any other button clears the pair so a later result cannot act on old
                // values.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ok button pushed, proceed with asking for the permission.
                                ActivityCompat.requestPermissions(
                                        Audio585507.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Nothing is requested until the user presses OK in this dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // Can go ahead and ask for this permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We have permission to write, continue with setting the sound.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Reset the pending request code and track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Return from the write-settings screen opened by showWriteSettingsPermission. The grant is
     * judged only by canWriteSettings, and resultCode is not read. If writing is now allowed and a
     * request is pending, setSoundWithPermission continues and may still ask for storage
     * permission. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50)
        {
            // Try using pending request code and index, if we have them, else clear them.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Reset the pending request code and track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First gate for setting a sound when write-settings is not granted. It stores the pending
     * pair and asks the user. OK opens the system write-settings page for this package with
     * request code 50, which onActivityResult matches, while Cancel or dismissal clears the pair.
     */
    private void showWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ma.music.aghani.AlanWalker"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Shows the info dialog for a live stream. It can be called from a fetch callback, so the task
     * fields are cleared at once but every dialog and view change is posted to handler. Example:
     * item title "Radio" with stream title "Song" gives "Radio", two line separators, then "Song".
     * With an empty stream title only "Radio" is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clear these items.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);

                    // With no info, or the object ShoutcastInfo.empty() returns, only the item
                    // title is kept and the stream text is set to "", which makes onPrepareDialog
                    // hide that section.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                    newline + newline +
                                    info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 reads as offline, and any other value reads as
                        // online.
                        trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream info carries no artist, album or year, so all three are cleared and
                    // onPrepareDialog hides those rows instead of showing values left from an
                    // earlier track.
                    trackInfoArtist =
                    trackInfoAlbum =
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; onSaveInstanceState overwrites this
                    // only while the dialog is showing.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The fields must be set before showDialog, because onPrepareDialog copies
                    // them into the views each time the dialog is shown.
                    showDialog(DIALOG_TRACK_INFO_ACTIVITY);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A color of -1 means unknown: activeColor becomes the toolbar theme's foreground, or keeps
     * its value when no toolbar theme resolves. Any other value is used as given, and since -1 is
     * also the int for opaque white, that colour always takes the theme path. Both indicators get
     * inactiveColor here; updateShuffleIndicator and updateRepeatIndicator recolour them by mode
     * when they run.
     */
    private void applyToolbarColors(int color)
    {
        // Update the active (currently playing) color.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = color;
        }

        // Update the inactive color based on the active color.
        inactiveColor = activeColor;
        // Resolved again here because the first lookup only happens when color is -1.
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), activeColor);
        }

        // Update colors of the player controls.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN swaps the icon's colour for the tint while keeping its alpha, so icons of any
            // base colour come out in activeColor.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * One private file for the shuffle and repeat keys, shared by every instance. The list scroll
     * row and player state go to getPreferences instead, which is the activity's own file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("ma.music.aghani.AlanWalker.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf never returns null (it throws for an
     * unknown name), so the playlist, service and OFF fallbacks below run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            String stringVal = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringVal);
        }

        if (repeatMode == null)
        {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern with the PLAYLIST_MODE key and SEQUENTIAL as the default; again the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            String stringVal = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringVal);
        }

        if (shuffleMode == null)
        {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE only tints the current drawable with activeColor; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it with inactiveColor. Nothing happens when the indicator
     * view is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local list, the service's list, the
     * indicator and the PLAYLIST_MODE preference. Turning shuffle on reorders the lists; switching
     * to SEQUENTIAL only records the mode here. The toast is skipped for null or empty text, which
     * keeps the options-menu path silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update this on the service, too.
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Skips a second shuffle when the service's list already has the local list's
                // order, for example when onServiceConnected made both references point to the one
                // object just shuffled above.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint, inactive against
     * active; ONE_TRACK switches to the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same fan-out as setShuffleMode, but the service receives the mode through setRepeatMode
     * rather than through a field on its list, and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the cached Toast gets the new text and is
     * shown again.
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

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * for the ringtone type a phone-capable device. Each failure shows its own long toast. Only
     * when every check passes is SetRingtoneService started with the item, the playlist folder and
     * the type. Example: on a device reporting PHONE_TYPE_NONE the ringtone type gets the
     * unable_to_set_ringtone_on_wifi toast, while a notification sound still starts the service.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live items are refused with a toast that names the sound type through
                    // getSoundTypeName.
                    if (item.source.isLive())
                    {
                        // Live stream
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Create the intent to start the service.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // No item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist.
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show a toast to say we can't save the file to the external storage.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when isPlaying is true and
     * the service plays this activity's list, so playback from another list leaves this screen on
     * the play button.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        // Set visibility for play/pause buttons.
        boolean audioIsPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (audioIsPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (audioIsPlaying)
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
     * Ids of the managed dialogs passed to showDialog and removeDialog and routed to
     * onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO_ACTIVITY = 2;
    final static int DIALOG_TRACK_INFO_TASK_PROGRESS = 3;

    /**
     * Content of the track info dialog: filled before showDialog, copied into the views by
     * onPrepareDialog and carried through onSaveInstanceState, so an open dialog keeps its text
     * across recreation. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A headerColor of -1 leaves toolbarColor and the controls background unchanged; detailsColor
     * is passed on as given, so -1 there selects theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int detailsColor)
    {
        if (headerColor != -1)
        {
            // Save the color.
            toolbarColor = headerColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // Update the background color of the playback controls.
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(detailsColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Need to override this to have the parent return to us.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the playback controls. Play, pause and stop are sent as service intents. Prev and
     * next go to the service only when it plays this list; otherwise they just move the local
     * current index and redraw the rows, and nothing starts playing. Shuffle toggles between two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this activity's list to the service and resets startIndex to 0. With
            // no playlist, the track index sent is 0.
            if (id == R.id.play)
            {
                // Tell the service to play.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Tell the service to pause.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev button.
                if (isPlayingCurrentPlaylist())
                {
                    // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                    // service calls in this branch have their object.
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = trackList.getAdapter();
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
            }
            else if (id == R.id.next)
            {
                // Next button.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // getShuffleMode reads the stored value, so the toggle follows the last saved mode
                // even before a playlist exists.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row. The current index is set first so the adapter and the service
     * see the selection, and the item is looked up through the adapter; without an item or a
     * service nothing is sent. The service takes this activity's list, startIndex goes to 0 and
     * continue-playback is switched off before the play intent carries the position.
     */
    private void playTrack(int position)
    {
        // Keep track of the current track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The adapter position is taken to be the same index just set on the playlist.
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to update on the UI.
            trackTitleView = null;
            // audioService keeps its value after onStop unbinds and after onServiceDisconnected,
            // so it can be set while serviceBound is false; this branch then binds again and
            // onServiceConnected refreshes the controls. When already bound the controls refresh
            // now, and clearing trackTitleView above makes refreshPlayerUi take the title from the
            // service.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Sets up views and listeners, restores saved dialog and menu state, reads the auto-play
     * extra, and then builds the list from resource arrays, starts a cached load for an expandable
     * list, or waits because the manager is already busy. The service bind and the receivers come
     * later in onStart, and the manager's answer is handled by PlaylistManagerReceiver registered
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title in the custom title bar.
        setToolbarTitle(R.string.Audio585507_activity_title);

        // The content layout includes the music_controls layout as a ViewStub object, so we
        // can configure it before it is inflated.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Setting the layout here lets the content layout host these controls; NO_ID keeps the
            // inflated root's own id instead of giving it the stub's id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for the playback controls.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // The buttons found here stay cached in their fields, and updateControlButtons reuses
            // them.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get the recycler view.
        trackList = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager.
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // -1 marks the app name's string id as not yet looked up.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restore these values.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo also counts a track info fetch that was still running when the
            // state was saved.
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was still running at save time; it is kept so that
            // preparing the progress dialog again fetches for it.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            // Restore the track info from the task in progress.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the current status text.
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also restores statusText, so a status or
            // error message stays after rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // progressStarted remembers a spinner that should appear once the menu exists, and
            // onCreateOptionsMenu reads it.
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is this item expandable?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Get the auto play index if initially set.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;

        // While the manager is loading or expanding, nothing is loaded or built here. Only the
        // expandable flag and a busy manager's refresh progress are handled.
        if (!Audio585507_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585507_track_types, R.array.Audio585507_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu for expandable lists.
                needRefreshAction = true;

                // Load in the cached playlist, if we have it and it is less than a day old.
                // The age limit drops to 0 while track info is showing or being fetched.
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistService(maxAge);
            }
            else
            {
                // Create the requested playlist for this activity based on the track* arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder and class-name id are used in expandPlaylist, so lists from both
                // paths carry identical folder and id values. The folder is also prefixed to asset
                // paths when track info is read.
                builder.folder = "Audio585507/playlist_1022276_532887_585507";
                Playlist.PlaylistBuilder filledBuilder = builder.setFromResources(
                        this,
                        R.array.Audio585507_track_files,
                        R.array.Audio585507_track_titles,
                        R.array.Audio585507_track_descriptions,
                        R.array.Audio585507_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences so a rebuilt list keeps the user's last choice.
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                // In onCreate audioService is still null, so this only attaches the adapter and
                // restores the scroll row; any auto-play is left to onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy nothing is built here and the list arrives later through
            // PlaylistManagerReceiver. Without saved state the expandable flag is computed now and
            // copied into needRefreshAction by the chained assignment; otherwise the restored
            // values stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio585507_track_types, R.array.Audio585507_track_files);
            }
            // Before the menu exists updateRefreshMenu only sets progressStarted, and
            // onCreateOptionsMenu then turns the refresh item into a spinner.
            if (Audio585507_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try to restore any content ad.
        LinearLayout contentArea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentArea);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Initially, we don't know the toolbar colors, so use the defaults.
        applyToolbarColors(-1);
    }

    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted, null otherwise;
     * updateRefreshMenu and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressStarted means a spinner was asked for before refreshMenuItem existed;
     * needRefreshAction means the menu keeps the refresh item. Both are saved and restored with
     * the instance state.
     */
    private boolean progressStarted;
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be showing: set before showDialog, cleared by OK or
     * cancel, saved across recreation, and it gates the filling in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Inflated each time the info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs. The info dialog only gets its layout here, and its text is
     * set in onPrepareDialog. The progress dialog's cancel listener cancels the running fetch, and
     * it acts only when a task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_ACTIVITY:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // A new view is inflated on each creation, so trackInfoView refers to the latest
                // dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Description was closed by pushing OK.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Description was closed by cancelling.
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_TRACK_INFO_TASK_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Have to make sure we reset the pending track info item!
                        if (trackInfoTask != null)
                        {
                            // cancel(true) may interrupt the task's thread. The fields are cleared
                            // so onSaveInstanceState stores no pending item and a recreation does
                            // not fetch again.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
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

    /**
     * For the info dialog it copies the trackInfo fields into the inflated view. For the progress
     * dialog, preparing it is what starts the fetch for pendingTrackInfoItem, so calling
     * showDialog with that field set is how track info is requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ACTIVITY)
        {
            // Filling happens only while showingTrackInfo is set and onCreateDialog has inflated
            // the view.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing title shows the track_has_no_title text rather than an empty
                        // line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show Artist if set, hide it otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description follow one rule: a non-empty value
                // shows heading, divider and text; null or empty hides all three, so rows from an
                // earlier track do not linger.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Show Album if set, hide it otherwise.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Show Year if set, hide it otherwise.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Show Shoutcast if set, hide it otherwise.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show Description if set, hide it otherwise.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_TASK_PROGRESS)
        {
            // Captured as final because the callbacks below run after pendingTrackInfoItem may
            // have been cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // See if we are supposed to get Shoutcast data for this item.
                if (item.source.isLive())
                {
                    // A live item is fetched only when its uri differs from lastBadHtml; a uri
                    // that failed before goes straight to the title-only dialog without another
                    // fetch.
                    if (hasNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // Callback for the live path: onSuccess handles the metadata result and
                        // onDownloadStatus records pages that failed.
                        MetadataFetchTask.DownloadListener taskListener =
                                new MetadataFetchTask.DownloadListener()
                                {
                                    @Override
                                    public void onSuccess(ShoutcastInfo info)
                                    {
                                        // Tasks are done regardless of whether we showed progress dialog.
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        // A null result only takes down the progress dialog; no
                                        // info dialog opens.
                                        if (info != null)
                                        {
                                            showTrackInfo(item, info);
                                        }
                                        else
                                        {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
                                                }
                                            });
                                        }
                                    }

                                    // A page that failed (no page or bad page) is not fetched again.
                                    @Override
                                    public void onDownloadStatus(String uri, int status)
                                    {
                                        if (status == MetadataFetchTask.STATUS_NO_PAGE || status == MetadataFetchTask.STATUS_BAD_PAGE)
                                        {
                                            lastBadHtml = uri;
                                        }
                                    }
                                };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(taskListener);
                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }

                    // The URL hasn't changed, so show what we have.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // Callback for non-live items. It clears the task fields, then on the UI thread
                // removes the progress dialog and, for non-null info, fills the fields and opens
                // the info dialog. The title falls back to the item title when the metadata title
                // is null or empty.
                MetadataCallback taskListener =
                        new MetadataCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Tasks are done regardless of whether we showed progress dialog.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
                                        if (info != null)
                                        {
                                            trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_ACTIVITY);
                                        }
                                    }
                                });
                            }
                        };
                // Assets sit under playlist.folder when it is set. For example, folder
                // "audio" and uri "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String audioFile = item.uri;
                        String audioFolder = playlist.folder;
                        String assetFilepath = audioFolder != null && !"".equals(audioFolder) ? (audioFolder + "/" + audioFile) : audioFile;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor; that path clears the task, drops the progress dialog
                        // and shows the item title in a toast unless the activity is finishing.
                        AssetFileDescriptor afd = getAssets().openFd(assetFilepath);
                        assetTask.execute(afd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
                                    if (!isFinishing()) {
                                        Toast.makeText(Audio585507.this,
                                                item.title,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other non-live item is read from its uri by HtmlInfoTask.
                HtmlInfoTask htmlTask = new HtmlInfoTask(taskListener);
                trackInfoTask = htmlTask;
                htmlTask.execute(item.uri);
                return;
            }

            // With no pending item, for example after a cancel, the progress dialog is taken down
            // on the next handler turn.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * At most one fetch is tracked here; each callback clears it, and onDestroy and the progress
     * dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live page reported missing or bad, saved as "LastBad7Html". volatile so a
     * write from the fetch callback is visible to the UI thread when that callback runs on another
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched, saved as "GettingTrackInfo" so a recreation during a fetch
     * keeps it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Example: with lastBadHtml set to "a", the uri "a" gives false and "b" gives true; a null uri
     * gives false whatever lastBadHtml holds.
     */
    private boolean hasNewHtml(String newHtml)
    {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Loads into the same content area onCreate uses, once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentArea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentArea);
    }

    /**
     * Label for the toasts in setRingtone; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int typeId)
    {
        String typeName;
        switch (typeId)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + typeId);
        }

        return typeName;
    }

    /**
     * Share goes to the action bar with a share icon when shareOnActionBar is set and is removed
     * otherwise. The refresh item stays only with needRefreshAction, and a spinner requested
     * earlier through progressStarted is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle sharing of the current track.
        if (shareOnActionBar) {
            // Make the share menu item show in the action bar instead of the overflow.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist gets the refresh item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Host activity handles the menu inflation.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Order matters: the list is saved while playlist and the manager are still in place, then the
     * service is unbound and the receivers removed so no broadcast reaches a stopped screen, and
     * cached views are dropped so the next start finds them again. audioService itself keeps its
     * value, which lets playTrack rebind later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only expandable lists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio585507_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service, also while the bind is still in progress.
        if (serviceBound || serviceBinding)
        {
            // A bind that is still pending is undone too; otherwise the connection would stay
            // registered after the activity stops.
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the receivers from the local broadcast manager.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear out any cached controls so they can be reinitialized when visible.
        trackTitleView = null;
        seekBar = null;

        // Clear out the refresh menu.
        hideRefreshProgress();
    }

    /**
     * Cancels a running fetch and clears the pending item, stops the blinker and drops the service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        // Make sure task gets cancelled on destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The paused-time blink would go on posting to this finished activity.
        progressBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll row, player state and current index on every pause, so refreshPlaylistView
     * can restore the scroll row later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is read from the live dialog only while
     * it shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Keep track of the app status so it can be restored upon rotation.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running, and registers
     * the three receivers before refreshPlayerUi. On a first start audioService is still null, so
     * the controls show no track until onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent(
                    "ma.music.aghani.AlanWalker.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio local broadcast receiver if needed.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED");
            filter.addAction("ma.music.aghani.AlanWalker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Create the ringtone local broadcast receiver if needed.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.music.aghani.AlanWalker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create the playlist local broadcast receiver if needed.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * The empty body does not call the superclass version.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Two outcomes. When the service plays this list, the bar is enabled and sized to the
     * duration, title, position and total time are filled, the per-second updater starts while
     * playing, and seeking is wired up. Otherwise the bar is disabled and zeroed, both times read
     * 0:00, the title reads no_track, blinking stops and the rows are redrawn. Nothing happens
     * without the seek bar view.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Set the status text for the title.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    String durationString = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(durationString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags act: the service seeks
                // only when it plays this list, while the label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updateControlButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControlButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for rotation and for
     * refreshPlayerUi even when the view is missing.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Central test for whether the service's output belongs to this screen: false when either side
     * is missing, otherwise Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The menu switches keep their initial values in this code, so the entries are limited only by
     * the other checks, such as hasTelephony for the ringtone entry.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareOnActionBar = true;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Marks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS marks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = subMenu.findItem(itemId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:{
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:{
                        break;
                    }
                }
                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the item present it shows the refresh_progress layout and clears progressStarted;
     * without it, progressStarted is set so onCreateOptionsMenu applies the spinner later.
     * Example: onCreate running while the manager is expanding takes the second branch.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Removing the action view brings back the item's normal icon, and progressStarted is cleared
     * either way so an old request cannot bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Items that set handled return true and the rest go to the superclass. Repeat choices need a
     * playlist; without one they are not applied and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            // Saves the scroll row and player state before the expansion replaces the list.
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        }
        else if (id == R.id.share) {
            // The share text is built from what the service is playing, plus the uri for a web
            // link. Otherwise it is the display text of the local current track, and it falls back
            // to the app name only when both give nothing.
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getTrackTitle();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrlLabel())
                {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track the local current row is used; an index of -1 means no
                // row is selected.
                text = trackDisplayText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
            }

            // Send the share intent.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(i);

            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track position, so onContextItemSelected recovers both.
     * Invalid positions add nothing, a valid position without an item gets a generic title and no
     * info entry, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track position, and an item id of -1
     * goes to the superclass. Cases that break without acting still reach the final return true,
     * so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        // Showing the progress dialog with pendingTrackInfoItem set makes onPrepareDialog start
        // the fetch.
        if (menuGroupId == 6)
        {
            // Track info.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(menuItemId);
                if (track != null)
                {
                    track.source.isLive();
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_TRACK_INFO_TASK_PROGRESS);
                }
            }
            return true;
        }

        switch (menuGroupId)
        {
            case 1:
            {
                // Set ringtone.
                if (ringtoneMenuEnabled)
                {
                    // Write-settings is checked first because it needs the system settings screen;
                    // storage permission is then handled by setSoundWithPermission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, menuItemId);
                    }
                    else
                    {
                        showWriteSettingsPermission(1, menuItemId);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                // Set notification sound.
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, menuItemId);
                    }
                    else
                    {
                        showWriteSettingsPermission(2, menuItemId);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                // Set alarm sound.
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, menuItemId);
                    }
                    else
                    {
                        showWriteSettingsPermission(3, menuItemId);
                    }
                    return true;
                }
                break;
            }
            case 4:
            {
                // Share.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuItemId);
                        if (track != null) {
                            // An empty display text falls back to the app name, as in the
                            // options-menu share.
                            String text = trackDisplayText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send the share intent.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Builds a play intent to run once the download finishes, carrying the position,
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
            // list. Each PendingIntent gets a new request code from RequestCodeGenerator so it
            // does not match an earlier one. The download goes straight to a bound cache service,
            // otherwise through a DOWNLOAD intent.
            case 11:
            {
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemId);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                    {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("ma.music.aghani.AlanWalker.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio585507_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("ma.music.aghani.AlanWalker.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio585507_PlaylistManager.createLoadIntent(this, "Audio585507_playlist.json");
                        playIntent.putExtra("ma.music.aghani.AlanWalker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only: the same bound-or-intent choice as the autoplay case, with AUTOPLAY
            // set to false.
            case 12:
            {
                // Download the track.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemId);
                    if (track != null && track.isCacheable() && !track.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "ma.music.aghani.AlanWalker.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                        intent.putExtra("ma.music.aghani.AlanWalker.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
            {
                // Cancel the download and delete the file.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(menuItemId);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                // Play the track.
                playTrack(menuItemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
            {
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17:
            {
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                {
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Rewinds: for the current track of the playing list the service seeks to 0 and the
            // cached progress resets; for any other row only the cached progress resets, which
            // needs a bound cache service. The rows are redrawn when something changed.
            case 18:
            {
                // Rewind the track to the start.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(menuItemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUrl(menuItemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through a bound cache service, otherwise through a DELETE intent.
            case 19:
            {
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(menuItemId);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        final Intent intent = new Intent(
                                "ma.music.aghani.AlanWalker.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the text shared for a track. Example: title "Song", artist "A", no album and year
     * "2001" give "Song (A, 2001)", followed by a space and the uri when the item has a url label.
     * Without a title the uri alone is used. The result always goes through listening_to, even for
     * a null item with an empty argument.
     */
    private String trackDisplayText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist  = (artist != null && artist.length() > 0);
                final boolean hasAlbum  = (album != null && album.length() > 0);
                final boolean hasYear  = (year != null && year.length() > 0);

                // The fields present are joined by ", " inside one pair of parentheses; for
                // example album "B" and year "2001" without an artist add " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrlLabel())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                result = item.uri;
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * player state name and current index, into the activity's own preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistState()
    {
        // Save the state of the playlist.
        if (listLayoutManager != null)
        {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass that reconciles the cache record of every playlist row with the files on
     * disk and with what the service plays, returning whether anything changed so onPostExecute
     * can redraw. activity must be set before execute, as doInBackground reads it without a null
     * check. isCancelled is checked on every row, so a cancel stops the loop at the next item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio585507 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;

            // Without both a playlist and a cache service nothing is done and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean stayCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), and every row is
                    // compared against that.
                    AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Make sure cache has the current settings. If not, purge them from cache.
                            if (activity.audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry keeps its flag only when caching is enabled and
                                // its non-empty cache file exists on disk; otherwise
                                // setItemFlag(url, false) clears it.
                                if (cacheItem.pinned)
                                {
                                    // Check for cached file.
                                    boolean hasCache = false;
                                    if (stayCached)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.cacheFile != null)
                                        {
                                            if (cacheItem.cacheFile.length() > 0)
                                            {
                                                // getCachePath turns the stored cache file name into
                                                // a path; an empty name counts as no file.
                                                File cache = new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile));
                                                if (cache.exists())
                                                {
                                                    hasCache = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasCache)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry with caching enabled and its file present
                                    // gets setItemFlag(url, true); otherwise its state resets to
                                    // NONE. Either way the pass counts as changed.
                                    boolean hasCache = false;
                                    if (stayCached)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.cacheFile != null)
                                        {
                                            if (cacheItem.cacheFile.length() > 0)
                                            {
                                                File cache = new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile));
                                                if (cache.exists())
                                                {
                                                    hasCache = true;
                                                }
                                            }
                                        }
                                    }
                                    if (hasCache)
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when auto-download is on, but
                                // only for cacheable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Download the track.
                                    if (item.isCacheable())
                                    {
                                        if (!item.source.isLive())
                                        {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                // Did it change state while orientation change was occurring?
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED, so no row keeps
                                    // showing playback.
                                    if (!isCurrent ||
                                        !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state leaves it
                            // as it is.
                            if (isCurrent && isCurrentItem)
                            {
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
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service the same file checks run, but no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Make sure cache has the current settings. If not, purge them from cache.
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // Check for cached file.
                                    boolean hasCache = false;
                                    if (stayCached) {
                                        if (activity.audioCacheService != null && cacheItem.cacheFile != null) {
                                            if (cacheItem.cacheFile.length() > 0) {
                                                File cache = new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile));
                                                if (cache.exists()) {
                                                    hasCache = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!hasCache) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCache = false;
                                    if (stayCached) {
                                        if (activity.audioCacheService != null && cacheItem.cacheFile != null) {
                                            if (cacheItem.cacheFile.length() > 0) {
                                                File cache = new File(activity.audioCacheService.getCachePath(cacheItem.cacheFile));
                                                if (cache.exists()) {
                                                    hasCache = true;
                                                }
                                            }
                                        }
                                    }
                                    if (hasCache) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object data)
        {
            Boolean dataChanged = (Boolean) data;
            // Redraws only after an uncancelled pass that changed something, and only while the
            // list view exists.
            if (!isCancelled() && dataChanged && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Synchronizes the service's playlist with a newly loaded playlist.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded list to the service while keeping its place. Both callers set
        // playlist to newPlaylist first, so the identity test compares the service's list with the
        // new one. A different list on the service ends the method without a handover. Otherwise
        // the service's index is kept when it still points at the current item; if not, the item
        // is searched in the new list by item, then by uri. Example: the track at index 3 now sits
        // at 5, so indexOf gives 5.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getLock();
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the correct track index for the playlist being loaded.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // First try matching the item itself, then its uri.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's player state onto the new list so both report the same
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Also reached when the service had no playlist at all. startIndex is reset on
            // every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's list with the
     * current modes, merge it into the service and redraw; LOADED also saves it back and refreshes
     * the player controls, and EXPANDED also hides the refresh spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when a service exists and it either
                // has no list or plays the old list. Example: if the service plays another
                // screen's list this is false, and the setPlaylist call below is skipped.
                boolean playingCurrentList = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // We retain repeat mode and shuffle mode.
                Playlist loadedPlaylist = Audio585507_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Synchronize with the audio service.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Stores the adopted list with the manager and starts a SAVE.
                    savePlaylist();

                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A paused service playing this list gets the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No cached playlist returned, so we need to expand this playlist.
                expandPlaylist();
            }
            else if ("ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrentList = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // We retain repeat mode and shuffle mode.
                Playlist loadedPlaylist = Audio585507_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Synchronize with the audio service.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no list was delivered.
                hideRefreshProgress();
            }
            else if (!"ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException for a status name it does not know.
                String statusString = intent.getStringExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies only to expandable lists. Status EXPANDED starts another expansion, and SAVED
     * reloads from the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio585507_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // One day is 86,400,000 ms, the same limit onCreate uses when no dialog is
                // involved.
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "ma.music.aghani.AlanWalker.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this activity's list, so playback
     * from another list leaves these controls alone. STATE_CHANGED sets the buttons, blinking and
     * seek bar for the new state and redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Update for the new playback state.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("ma.music.aghani.AlanWalker.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.STATE");
                intent.getIntExtra("ma.music.aghani.AlanWalker.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state)
                {
                    case Playing:
                    {
                        // Playing refreshes the whole player UI, which also restarts the
                        // per-second updater.
                        refreshPlayerUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button, and the blinker runs until a later state
                        // calls stopBlinking.
                        updateControlButtons(false);

                        // Blink the time as a reminder of the paused state.
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again when it is not cached.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        stopBlinking();

                        // A status message left in the title is blanked on stop, while the
                        // no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button and resets the bar before audio
                        // starts.
                        updateControlButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    // Refresh the list since this item has changed state.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, and the update is
                    // skipped while seekBar is null.
                    int seekPos = intent.getIntExtra("ma.music.aghani.AlanWalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("ma.music.aghani.AlanWalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String songText = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.NOW_PLAYING_TEXT");
                if (songText == null || songText.length() == 0)
                {
                    songText = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, non-empty text is blanked if a status message
                    // other than no_track is showing.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        // Clear the title if a status message is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            songText = "";
                        }
                    }
                }

                setTrackTitle(songText);
            }
            else if (!"ma.music.aghani.AlanWalker.broadcast.TRACK_CHANGED".equals(action)
                    && "ma.music.aghani.AlanWalker.broadcast.ERROR".equals(action))
            {
                // Show the error message.
                String errorMessage = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE");
                // The message is kept in statusText, so refreshPlayerUi leaves it in place until
                // trackTitleView is cleared or the text becomes no_track.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Binding callbacks. On connect it takes the service from the binder, refreshes the controls
     * and reconciles lists: a non-empty service list that is the same playlist replaces this
     * activity's instance, a null or empty one receives this activity's list, and a different
     * non-empty list is left alone. Then any auto-play request runs and the indicators are
     * redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's list if it is the same list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing one object lets the activity's later changes, such as shuffling,
                        // reach the list the service plays.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setContinuePlayback(false);
                }

                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack takes precedence over pendingPlay, and both are cleared after
                    // playing so a reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it takes the cache service from the binder and calls selectFile, then
     * requestLoad, with the two file names in that order. On disconnect it clears the bound flag
     * and cacheApi.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio585507_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Stops the blinker and forces the time visible. When currentTimeView has not been looked up
     * yet, nothing is stopped here.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager reads the list from setLoadedPlaylist, so it is set before the SAVE intent
     * starts; the file name matches the one loadPlaylistService reads.
     */
    private void savePlaylist()
    {
        // Save the list.
        final Intent intent = new Intent(
                "ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.action.SAVE",
                null,
                this,
                Audio585507_PlaylistManager.class);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585507_playlist.json");
        Audio585507_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then serves a pending
     * auto-play. A stopped service, or one paused on another list, starts the track, while a
     * service paused on this list keeps its paused track. Example: autoPlayTrack 2 with the
     * service paused on this list plays nothing, yet autoPlayTrack still drops to -1.
     */
    private void refreshPlaylistView()
    {
        if (trackList == null)
        {
            return;
        }

        // The playlist will be null until it has been created or loaded.
        if (trackList.getAdapter() == null)
        {
            // Created once, with this activity as context, click listener and context menu
            // listener; playlist may still be null at this point.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585507));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (pendingPlay)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no pending request the method returns before pendingPlay is touched.
                return;
            }

            pendingPlay = false;
        }
    }

    /**
     * Starts a rebuild of the list by the manager. A list built without the resource arrays,
     * carrying folder, modes and the class-name id, is placed through setLoadedPlaylist; the
     * intent names the four resource arrays and the file and asks for a save afterwards. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "ma.music.aghani.AlanWalker.Audio585507.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio585507_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio585507/playlist_1022276_532887_585507";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio585507_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585507_track_files);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585507_track_titles);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585507_track_descriptions);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585507_track_types);
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.FILENAME", "Audio585507_playlist.json");
        intent.putExtra("ma.music.aghani.AlanWalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the expansion task.
        startService(intent);

        // Shows the spinner now, or defers it through progressStarted when the menu is not built
        // yet.
        updateRefreshMenu();
    }
}
