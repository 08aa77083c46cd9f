/*
 * Drives AudioService under Robolectric with small in-memory playlists and checks pause and
 * resume, track advance under each repeat mode, reshuffling, error reporting, playlist replacement
 * and a play request that arrives before its playlist. setUp gives every media source a 1000 ms
 * duration and records each local STATE_CHANGED or ERROR broadcast in events, so a test can assert
 * the exact order of states. Each test creates a service, feeds it a playlist and PLAY or PAUSE
 * intents through onStartCommand, and then advances the main looper so that prepare and completion
 * callbacks run.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, extra and broadcast name used here; the result must match the names
     * AudioService reads and sends, or no extra is seen and no broadcast reaches the receiver.
     */
    private static final String X = "ma.music.aghani.AlanWalker.";

    /**
     * Filled on the main looper, so it holds only broadcasts delivered before the last idle; a
     * STATE_CHANGED adds the state name and an ERROR adds "ERROR " plus the message.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 1000 ms with no preparation delay, which is what the 1100 ms
        // in finishTrack relies on to pass exactly one completion.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        filter.addAction(X + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(X + "extra.STATE");
                // A broadcast without the STATE extra is taken to be an ERROR broadcast.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Builds size tracks of one type: "asset" gives bare file names and any other type gives HTTP
     * URLs on the local host; titles are passed as both titles and descriptions, so playlist(3,
     * "file") holds Track 0 to Track 2.
     */
    private static Playlist playlist(int size, String type) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "asset".equals(type) ? "t" + i + ".mp3" : "http://localhost/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = type;
        }
        return new Playlist.PlaylistBuilder("Audio585498", "Audio585498/playlist_1022276_532887_585498")
                .addTracks(files, titles, titles, types).build();
    }

    private static Intent play(int index) {
        return new Intent(X + "audio.action.PLAY").putExtra(X + "extra.TRACK_INDEX", index);
    }

    /** Completes the current track (1000 ms) and lets the next one prepare. */
    private static void finishTrack() {
        // 1100 ms covers the 1000 ms track plus time for the next track to prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesAndMovesOnByRepeatMode() {
        Playlist list = playlist(3, "file");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        // PLAY posts a Preparing state, and the PAUSE that follows before the looper runs yields
        // Paused, as the first two events show.
        service.onStartCommand(play(1), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        // A second PLAY for the same index resumes the prepared track, so the events show Playing
        // with no new Preparing.
        service.onStartCommand(play(1), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getTrackTitle());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);

        // Without idling, pause and resume change state immediately.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(play(1), 0, 3);
        assertTrue(service.isPlaying());

        // ONE_TRACK: the completion of track 1 replays index 1 and adds Preparing, Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        // ALL_TRACKS: two completions move 1 to 2 and then wrap from 2 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF: after play(2), the completion of the last track ends in Stopped, and the second
        // finishTrack finds nothing left to run.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onStartCommand(play(2), 0, 4);
        finishTrack();
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("[Preparing, Paused, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, "
                + "Preparing, Playing, Preparing, Playing, Stopped]", events.toString());
    }

    @Test
    public void shuffledListIsReshuffledWhenItWrapsAround() {
        Playlist list = playlist(12, "file");
        // Built the same way but never shuffled, so the two orders can be compared.
        Playlist before = playlist(12, "file");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(list);
        // Starting at the last index means a single completion wraps the list.
        service.onStartCommand(play(11), 0, 1);
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With 12 tracks, a reshuffle that lands back on the original order has a chance of 1 in
        // 12!, about 1 in 479 million.
        assertFalse(list.hasSameOrder(before));
    }

    @Test
    public void trackThatCannotBeOpenedBroadcastsError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The asset names do not exist, so opening fails; the error text uses the track title, and
        // no Preparing state comes before it.
        service.setPlaylist(playlist(1, "asset"));
        service.onStartCommand(play(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("[ERROR Unable to play Track 0]", events.toString());
    }

    @Test
    public void expandedListReplacesThePlayingOneAndKeepsItsTrack() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist(3, "file"));
        service.onStartCommand(play(1), 0, 1);
        // Called statically on the class; the running service takes the 5-track list while keeping
        // index 1 and playback.
        AudioService.onPlaylistExpanded(playlist(5, "file"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playRequestWaitsForItsPlaylistToBeLoaded() {
        Intent load = new Intent("load", null, app, Audio585498_PlaylistManager.class);
        // The load request is wrapped as an immutable PendingIntent under PLAYLIST_LOAD_INTENT,
        // next to the id of the playlist that is wanted.
        Intent intent = play(1).putExtra(X + "extra.PLAYLIST_ID", "Audio585498")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The service gets the play request before it has any playlist; it fires the load intent,
        // which the shadow records as the next started service, and stays stopped.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Once the playlist arrives, the held request for index 1 is carried out.
        AudioService.onPlaylistLoaded(playlist(3, "file"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
