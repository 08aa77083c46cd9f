/*
 * Runs a single MediaPlayer over the current Playlist and keeps that playlist's index and
 * playerState in step with its own. Start commands choose a track; a play request naming a
 * playlist it does not hold fires the caller's PendingIntent and parks the request until a
 * manager's static hook delivers that playlist on the main thread, or a manager broadcast reports
 * failure. Every track goes through playTrack, which replaces the player and prepares it
 * asynchronously; onPrepared starts it, onCompletion moves on by repeat mode, and each state,
 * title, position and error change goes out as a local broadcast.
 */
package ma.music.aghani.AlanWalker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer: a bundled asset through its AssetFileDescriptor
 * (playlist folder + item uri), a remote file or live stream by its URL. Screens bind to it and
 * start it with the actions below; it reports to them through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player exists; Preparing waits for onPrepared to start playback; Paused may
     * hold a player that has not finished preparing.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "ma.music.aghani.AlanWalker.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "ma.music.aghani.AlanWalker.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "ma.music.aghani.AlanWalker.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The running instance, reached by the playlist managers' static hooks. */
    private static AudioService instance;

    /** Track to start from when a play request names none; callers reset it after a hand-off. */
    public int startIndex;

    /**
     * When set, handing over a playlist while stopped starts playback at startIndex.
     */
    private boolean continuePlayback;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only from onPrepared of the current player until releasePlayer; getPosition,
     * getDuration, seekTo and pause consult it.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from each start command's PLAYER_TYPE extra, kept when the extra is absent, and echoed
     * in every state broadcast.
     */
    private int playerType;

    // A play request for a playlist the service does not hold waits here until a manager loads it.
    private String pendingPlaylistId;
    /**
     * Index the parked request plays once its playlist arrives.
     */
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Publishing the instance lets the static hooks reach it; onDestroy clears it only while
        // it still points here, so a newer instance is kept.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh ServiceBinder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing; playerType is updated only for intents that carry
        // an action.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                playTrack(previousIndex());
            } else if (ACTION_NEXT.equals(action)) {
                playTrack(nextIndex(false));
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        postToInstance(playlist);
    }

    /** The expanded list replaces the one the service holds under the same id. */
    public static void onPlaylistExpanded(Playlist playlist) {
        postToInstance(playlist);
    }

    // The managers call from their worker threads; the playlist is taken on the main thread.
    private static void postToInstance(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // The Runnable reads instance when it runs, so a playlist posted after the service was
        // destroyed is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    private void playlistArrived(Playlist newPlaylist) {
        // A parked request wins: its playlist is installed and the remembered index played.
        // Otherwise only a different object that isSamePlaylist accepts replaces the held
        // playlist, and playback continues; unrelated playlists are ignored.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            unregisterManagerReceiver();
            setPlaylist(newPlaylist);
            playTrack(pendingIndex);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
            setPlaylist(newPlaylist);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist by reference. The same playlist (same id) keeps the track being played;
     * another one stops it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Switching to a playlist that isSamePlaylist rejects stops any loaded track before the
        // reference changes.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist) && state != PlayerState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist == null) {
            return;
        }
        // A playlist without its own repeat mode keeps the service's current one.
        if (playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
        if (currentItem != null && state != PlayerState.Stopped) {
            // The playing item is looked up with indexOf, then by uri alone, so the new list's
            // current index follows the playing track; if neither finds it the index is left as
            // the list had it.
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
            }
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            }
        }
        // The new playlist learns the current state even when no track was matched.
        playlist.playerState = state;
        if (continuePlayback && state == PlayerState.Stopped) {
            playTrack(startIndex);
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /** True while the current track is played from a URL rather than a bundled asset. */
    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private boolean isPrepared() {
        return player != null && prepared;
    }

    private void play(Intent intent) {
        // Without TRACK_INDEX the request falls back to startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The id is only compared with the held playlist's; a request without an id uses whatever
        // playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An out-of-range index falls back to startIndex, else 0: asking for 7 in a five-track
            // list with startIndex 2 plays track 2; with startIndex 9 it plays track 0.
            index = playlist.isValidIndex(startIndex) ? startIndex : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && currentItem != null && item.matches(currentItem) && state != PlayerState.Stopped) {
            // The track asked for is already loaded: resume it when paused, else leave it running.
            if (state == PlayerState.Paused && prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else if (state == PlayerState.Paused) {
                // Paused before preparation finished: going back to Preparing lets onPrepared
                // start it.
                setState(PlayerState.Preparing);
            }
            return;
        }
        playTrack(index);
    }

    // Sends the caller's load intent; the manager's hook hands the playlist over when it is read.
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Stopping first keeps the old track from playing while the new list loads; a TITLE extra
        // is shown meanwhile.
        stop();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the request at once instead of waiting for the hook.
            playlistFailed();
        }
    }

    // A manager that cannot load the playlist says so by broadcast; the waiting request then fails.
    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        // With no prefix, only the hook's delivery or a later request ends the wait.
        if (managerPrefix == null) {
            return;
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The guard ignores a broadcast that arrives after the request was already
                // resolved.
                if (pendingPlaylistId != null) {
                    playlistFailed();
                }
            }
        };
        // For a prefix P the receiver listens for P + "broadcast.PLAYLIST_NOT_LOADED" and P +
        // "broadcast.ERROR", and either one fails the parked request.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void playlistFailed() {
        pendingPlaylistId = null;
        unregisterManagerReceiver();
        sendError(getString(R.string.error_unable_to_load_playlist));
    }

    // A pause while preparing aborts the start: the track is then held ready, paused.
    private void pause() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // An unprepared player is left to finish preparing; onPrepared then sees Paused and
            // only marks it prepared.
            if (prepared) {
                player.pause();
            }
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The check avoids a duplicate STATE_CHANGED broadcast when already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /** Plays the playlist's track at index; an invalid index stops playback. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Releasing first also clears prepared, so nothing queries the new player before its
        // onPrepared.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // TRACK_CHANGED goes out before preparing, so screens update even if the track then fails.
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "rock" and uri "a.mp3"
                // open "rock/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer has taken the data source by now, so the descriptor can be closed
                // right away.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, including runtime errors from setDataSource or prepareAsync,
            // stops playback and reports the track.
            trackFailed();
        }
    }

    private void trackFailed() {
        // The error message names the track whose title was being shown.
        String title = nowPlayingText;
        stop();
        sendError(getString(R.string.error_unable_to_play, title));
    }

    private int nextIndex(boolean atEnd) {
        int current = playlist != null ? playlist.getCurrentIndex() : -1;
        // At a track's natural end ONE_TRACK replays the same index; the NEXT action passes false
        // and still advances.
        if (atEnd && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            return current;
        }
        int next = current + 1;
        // Past the end: in a five-track list index 4 gives 5, which becomes 0 under ALL_TRACKS
        // (after a reshuffle when shuffled) and otherwise -1, which makes playTrack stop.
        if (playlist != null && next >= playlist.size()) {
            if (repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Each new round of a shuffled list plays in a new order.
            if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            next = 0;
        }
        return next;
    }

    private int previousIndex() {
        int previous = playlist != null ? playlist.getCurrentIndex() - 1 : -1;
        if (previous < 0 && playlist != null) {
            // Going back from the first track wraps to the last under ALL_TRACKS and otherwise
            // replays the first.
            previous = repeatMode == Playlist.RepeatMode.ALL_TRACKS ? playlist.size() - 1 : 0;
        }
        return previous;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from any player other than the current one are ignored.
        if (mp == player) {
            prepared = true;
            if (state == PlayerState.Preparing) {
                mp.start();
                setState(PlayerState.Playing);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            playTrack(nextIndex(true));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            trackFailed();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's playerState mirrors the service's, so holders of the playlist see it
            // without a broadcast.
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
