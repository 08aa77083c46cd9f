/*
 * Drives the Audio585511 screen under Robolectric, bound to the AudioService it starts. Tests call
 * open(), act through view clicks, toolbar menu items or context-menu entries, and then pump() so
 * started-service intents are handled before asserting on the service and the views. The player
 * shadow reports every source as 180000 ms long. The two tests marked S1 and S2 count HTTP hits
 * and shuffle calls to prove work is done once. Helpers let exceptions propagate instead of
 * wrapping them.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio585511 screen, started from its launcher entry, bound to a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio585511Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio585511> screen;
    private Audio585511 a;
    private StubServer stub;
    /**
     * Each server is stopped in tearDown only if a test set it, and the raw HttpServer is stopped
     * with no delay.
     */
    private HttpServer badServer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports 180000 ms, so a playing track's total reads 3:00 and the seek bar
        // maximum is 180000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    @After
    public void tearDown() {
        if (stub != null) stub.stop();
        if (badServer != null) badServer.stop(0);
    }


    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        // screen is the lifecycle controller and a is its activity. After screen.recreate() a must
        // be read again.
        screen = (ActivityController<Audio585511>) (ActivityController<?>) ShowScreen.launch("Audio585511");
        a = screen.get();
        // The service is fetched after launch, so it is the instance bound to this screen.
        service = (AudioService) ShowScreen.service(AudioService.class.getName());
    }

    /** Runs the loopers and hands every started-service intent to its service, as the system would. */
    private void pump() throws Exception {
        ShowScreen.runServices();
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        pump();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextItem(int position, int titleRes) throws Exception {
        // The long click opens the context menu as an AlertDialog whose list items are MenuItems.
        row(position).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry whose title matches the string resource is clicked. A missing entry does
            // not fail here, but the assertions that follow will.
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().equals(a.getString(titleRes))) {
                list.performItemClick(null, i, 0);
            }
        }
        pump();
    }

    private Toolbar toolbar() {
        // The toolbar is taken as the first child of the content view's first child, so a change
        // to the layout's nesting breaks this lookup.
        return (Toolbar) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void menuItem(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        pump();
    }

    /** Opens track info for a row, lets its task finish and returns the track-info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        contextItem(position, R.string.audio_context_menu_track_info);
        // As in the other screen's test, a null task means nothing is fetched. Otherwise the test
        // waits up to 10 s, and pump() then delivers the result to the dialog.
        if (a.infoTask != null) {
            a.infoTask.get(10, TimeUnit.SECONDS);
        }
        pump();
        return ShadowDialog.getLatestDialog();
    }

    private String shared() {
        // Consumes the next started activity, so each share is read exactly once.
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleControlsAndRowsAndKeepsRunningWithTheAdStandIn() throws Exception {
        open();
        assertEquals("Alan Walker Live", toolbar().getTitle().toString());
        assertEquals(Arrays.asList("Bundled Tune", "Remote Song", "Live Radio"),
                Arrays.asList(text(row(0), R.id.title), text(row(1), R.id.title), text(row(2), R.id.title)));
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // The seek bar stays disabled until something plays.
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertTrue(toolbar().getMenu().findItem(R.id.share).isVisible());
        assertNull(toolbar().getMenu().findItem(R.id.refresh)); // not expandable: no refresh
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentAdLayout)).getChildCount());
        assertFalse(a.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Remote Song", service.getCurrentItem().title);
        View root = a.getWindow().getDecorView();
        assertEquals("Remote Song", text(root, R.id.track_title));
        // 180000 ms is 180 s, which formats as 3:00.
        assertEquals("3:00", text(root, R.id.time_total));
        assertEquals(180000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The playing row is marked selected.
        assertTrue(row(1).isSelected());
    }

    @Test
    public void playPauseStopPreviousAndNext() throws Exception {
        open();
        // Playback is started from a row first, so pause has something to pause.
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote Song", text(a.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled Tune", service.getCurrentItem().title);
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        row(0).performClick();
        pump();
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        pump();
        assertEquals(65000, service.getPosition());
        // 65000 ms is 65 s, which formats as 1:05.
        assertEquals("1:05", text(a.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Two taps on the repeat indicator step to repeating all songs. The toast texts are
        // literal English, so they depend on the default resources.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu then changes repeat to a single track, which is the mode that must survive the
        // restart.
        menuItem(R.id.repeat_mode_single);
        screen.pause().stop().destroy();

        open();
        // The new screen's toolbar menu must show the restored shuffle and repeat states as
        // checked.
        assertTrue(toolbar().getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar().getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        stub = ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
        open();
        String[][] expected = {
                {"Bundled Tune", "Placeholder Artist", "Bundled Album", "2020"},
                {"Remote Song", "Stand-in Artist", "Remote Album", "2021"}};
        for (int i = 0; i < 2; i++) {
            // Row 0 is the bundled track and row 1 the remote file served by the stub. Both show
            // all four tag fields.
            View info = trackInfo(i).findViewById(R.id.scrollview);
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(text(info, R.id.title_text),
                    text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
            ShadowDialog.getLatestDialog().dismiss();
            a.removeDialog(2); // Robolectric's showDialog prepares a managed dialog only when it creates it
        }
        View info = trackInfo(2).findViewById(R.id.scrollview);
        assertEquals("Live Radio\n\nLive Loop", text(info, R.id.title_text));
        // The live stream's status line must start with the server-online text. The rest of it
        // varies.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is online"));
        assertEquals("A live stream", text(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsFields() throws Exception {
        open();
        trackInfo(0);
        screen.recreate();
        a = screen.get();
        // Android re-shows a managed dialog on the new screen; Robolectric keeps them out of the
        // Activity and skips that, so it is done here as Android would.
        assertTrue(a.showingTrackInfo);
        a.showDialog(2);
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bundled Tune", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Placeholder Artist", text(dialog.findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlows() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreFake.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // Write-settings access starts out refused, so the ringtone flow must open the system's
        // write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        stub = ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
        open();
        // ringtone: the write-settings screen first, then the storage permission
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // Once settings access is allowed, the storage permission is requested with code 1 right
        // away, because no rationale is set in this test.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling onRequestPermissionsResult directly, using the same
        // code and permission.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        // both granted now: the remote file as notification sound, the asset as alarm; never a live stream
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        // The live stream is refused with a toast that names the alarm sound, and nothing is
        // stored for it.
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, SetRingtoneServiceTest.MediaStoreFake.rows.size());
        // Inserts are numbered 1 to 3 in call order: ringtone, notification sound, alarm. The
        // remote file is the notification sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception {
        open();
        menuItem(R.id.share);
        // With nothing chosen, the options-menu share has no track title or URL.
        assertEquals("Listening to Alan Walker", shared());
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote Song http://localhost:8765/remote_song.mp3", shared());
        row(2).performClick();
        pump();
        menuItem(R.id.share);
        // Once the live stream is playing, sharing from the options menu includes its URL.
        assertEquals("Listening to Live Radio http://localhost:8765/stream", shared());
    }

    /** S1: a live stream whose status page is bad is remembered, also across a rotation, and not fetched again. */
    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        badServer = ShowScreen.onTrackPort(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0));
        // Each hit on the status page is counted. The handler answers 200 with the 4-byte body
        // "oops", which gives no usable status.
        badServer.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        badServer.start();
        open();
        // Only the item's own title shows, because the page yielded nothing.
        assertEquals("Live Radio", text(trackInfo(2).findViewById(R.id.scrollview), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Recreating between the two requests checks that the bad page is remembered across a
        // rotation.
        screen.recreate();
        a = screen.get();
        pump();
        assertEquals("Live Radio", text(trackInfo(2).findViewById(R.id.scrollview), R.id.title_text));
        // The status page was fetched exactly once across both requests.
        assertEquals(1, fetches.get());
    }

    /** S2: turning shuffle on shuffles a playlist the screen shares with the service once, not twice. */
    @Test
    public void shuffleReordersTheSharedServicePlaylistOnce() throws Exception {
        final AtomicInteger shuffles = new AtomicInteger();
        // The playlist is built from the screen's resources only to reuse its folder and tracks in
        // the counting subclass below.
        Playlist built = new Playlist.PlaylistBuilder(app).setFromResources(app, R.array.Audio585511_track_files,
                R.array.Audio585511_track_titles, R.array.Audio585511_track_descriptions, R.array.Audio585511_track_types).build();
        open();
        // This subclass counts calls to shuffle and still shuffles through the parent class.
        service.setPlaylist(new Playlist(Audio585511.class.getName(), built.folder, built.tracks) {
            @Override
            public void shuffle() {
                shuffles.incrementAndGet();
                super.shuffle();
            }
        });
        screen.recreate(); // the screen now takes the service's instance as its own
        a = screen.get();
        pump();
        click(R.id.indicator_shuffle);
        // One tap on shuffle must shuffle the shared playlist exactly once.
        assertEquals(1, shuffles.get());
    }
}
