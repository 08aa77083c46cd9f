/*
 * Runs the playlist manager services directly through onHandleIntent and watches their local
 * broadcasts. The first test expands a skeleton playlist from resource arrays against a stub HTTP
 * server, saves it as JSON, clears it, loads it back and compares the two; the second test loads a
 * missing file and then a truncated one. Broadcasts are collected in order of arrival, and
 * lastAction idles the main looper before it reads the newest broadcast, so each check sees what
 * onHandleIntent has just posted.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are named under the PlaylistManager class, not under a per-playlist subclass.
     */
    private static final String EXTRA = "ma.music.aghani.AlanWalker.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every receiver that listen registers; the second test reads entries by index, so
     * the order of arrival matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String lastAction() {
        shadowOf(Looper.getMainLooper()).idle();
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps only the text after the last dot, so a broadcast action ending in PLAYLIST_SAVED
        // yields "PLAYLIST_SAVED"; if nothing has arrived, get(-1) throws
        // IndexOutOfBoundsException.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void expandedPlaylistIsSavedAndReadBack() throws Exception {
        // The stub server serves stubs/www on the port that the track arrays name; onTrackPort
        // keeps retrying while another run holds that port.
        StubServer server = ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
        // The server is stopped in finally even when an assertion fails, so the port is free for
        // the next run.
        try {
            String prefix = Audio585498_PlaylistManager.getActionPrefix();
            listen(prefix, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR");
            Audio585498_PlaylistManager manager = Robolectric.buildService(Audio585498_PlaylistManager.class).create().get();
            // as Audio585498.expandPlaylist: a skeleton, then EXPAND with the screen's arrays
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.folder = "Audio585498/playlist_1022276_532887_585498";
            builder.id = "ma.music.aghani.AlanWalker.Audio585498";
            // A skeleton with only a folder and an id becomes the current playlist, so the service
            // and the manager start from the same object.
            Audio585498_PlaylistManager.setCurrentPlaylist(builder.build());
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // The service holds the skeleton; the size check further down shows that it was
            // switched to the expanded list.
            service.setPlaylist(Audio585498_PlaylistManager.getCurrentPlaylist());
            // The EXPAND extras give the resource ids of four parallel arrays, the file to write,
            // and a request to save, which makes PLAYLIST_SAVED the last broadcast instead of
            // PLAYLIST_EXPANDED.
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audio585498_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio585498_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio585498_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585498_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585498_track_types)
                    .putExtra(EXTRA + "FILENAME", "Audio585498_playlist.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            manager.onHandleIntent(expand);
            assertEquals("PLAYLIST_SAVED", lastAction());
            assertEquals(PlaylistStatus.SAVED, Audio585498_PlaylistManager.getStatus(app));
            Playlist expanded = Audio585498_PlaylistManager.getCurrentPlaylist();
            // asset, remote file, stream, then the feed's two episodes in its place
            assertEquals(5, expanded.size());
            assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(1).isCacheable() && expanded.getItem(2).source.isLive());
            assertEquals("http://localhost:8765/episode_2.mp3", expanded.getItemUrl(4));
            assertEquals("Stand-in Podcaster", expanded.getItem(3).artist);
            assertEquals("Stand-in Podcast", expanded.title);
            // The folder set on the skeleton survives expansion.
            assertEquals("Audio585498/playlist_1022276_532887_585498", expanded.folder);
            assertEquals(5, service.getPlaylist().size());

            // Clearing the current playlist ensures that whatever is found afterwards came from
            // the file.
            Audio585498_PlaylistManager.setCurrentPlaylist(null);
            manager.onHandleIntent(Audio585498_PlaylistManager.createLoadIntent(app, "Audio585498_playlist.json"));
            assertEquals("PLAYLIST_LOADED", lastAction());
            // A list read from disk reports FRESH, while one that was just expanded and written
            // reports SAVED.
            assertEquals(PlaylistStatus.FRESH, Audio585498_PlaylistManager.getStatus(app));
            Playlist loaded = Audio585498_PlaylistManager.getCurrentPlaylist();
            assertTrue(loaded.isIdentical(expanded));
            // Folder, artwork, year and description are checked one by one to show that the JSON
            // round trip keeps each of them.
            assertEquals(expanded.folder, loaded.folder);
            assertEquals(expanded.artwork, loaded.artwork);
            assertEquals("2022", loaded.getItem(4).year);
            assertEquals(expanded.getItem(0).description, loaded.getItem(0).description);
        } finally {
            server.stop();
        }
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // Uses the Audio585518 manager and its own file name, apart from the file that the first
        // test writes.
        String prefix = Audio585518_PlaylistManager.getActionPrefix();
        listen(prefix, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        Audio585518_PlaylistManager manager = Robolectric.buildService(Audio585518_PlaylistManager.class).create().get();
        Audio585518_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio585518_PlaylistManager.createLoadIntent(app, "Audio585518_playlist.json"));
        // No file has been written yet, so the load fails with NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio585518_PlaylistManager.getStatus(app));

        // Mode 0 is Context.MODE_PRIVATE; the file holds JSON that stops part way through a
        // string.
        try (FileOutputStream out = app.openFileOutput("Audio585518_playlist.json", 0)) {
            out.write("{\"id\":\"truncated".getBytes("UTF-8"));
        }
        manager.onHandleIntent(Audio585518_PlaylistManager.createLoadIntent(app, "Audio585518_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        // Entry 1 is the second PLAYLIST_NOT_LOADED broadcast, and its STATUS extra tells a parse
        // failure apart from the missing file reported first.
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves no current playlist.
        assertNull(Audio585518_PlaylistManager.getCurrentPlaylist());
    }
}
