/*
 * Robolectric tests that drive Audio585498, as launched through ShowScreen, against a local stub
 * HTTP server on port 8765. AsyncTasks such as the track-info reads go to a paused executor, so
 * each test chooses when they run. settle drains that queue together with started services and
 * loopers. Helpers click views, pick options or row context-menu entries and read fields of the
 * track-info dialog. Tests check playback through the AudioService instance that ShowScreen
 * records.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio585498's jobs, each run on the screen as started from its launcher entry (ShowScreen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ShowScreen.PlatformDialogs.class)
public class Audio585498Test {
    /**
     * Holds every AsyncTask the screen starts until runAll is called.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private StubServer server;
    private ActivityController<Activity> controller;
    private Audio585498 a;
    /**
     * Counts the tasks run by settle; failedStreamPageIsNotFetchedAgain reads it to see whether a
     * second fetch was started.
     */
    private int tasksRun;

    @Before
    public void start() throws Exception {
        // Every data source reports 180000 ms, which is why a played track shows a total of
        // "3:00".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Cleared so that no playlist left by an earlier test is taken over.
        Audio585498_PlaylistManager.setCurrentPlaylist(null); // a fresh process
        server = ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
        launch();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy(); // its receivers would outlive the test in LocalBroadcastManager
        if (server != null) server.stop();
    }

    private void launch() throws Exception {
        // Each launch replaces the controller, so callers destroy the previous one first.
        controller = ShowScreen.launch("Audio585498");
        a = (Audio585498) controller.get();
    }

    /** Runs queued track-info tasks, started services and loopers until all is quiet. */
    private void settle() throws Exception {
        // Each round runs all queued tasks and then the services, which may queue more tasks. The
        // loop ends on a round that ran no task, followed by one last service run.
        for (int n; (n = tasks.runAll()) > 0; tasksRun += n) ShowScreen.runServices();
        ShowScreen.runServices();
    }

    private AudioService service() {
        return (AudioService) ShowScreen.services.get(AudioService.class.getName());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    private View row(int position) {
        // Throws a NullPointerException when the row has no view holder, that is, when it is not
        // laid out.
        return a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row as the platform does (row's context menu) and picks the entry of that group. */
    private void contextItem(int position, int group) throws Exception {
        pick(position, group);
        settle();
    }

    private void pick(int position, int group) {
        // The menu is built from the row as a long press would build it, and the first entry of
        // the group goes straight to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(position).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(k));
                return;
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    private static boolean shows(View v, Class<?> type) {
        // Only the exact class counts, not a subclass, and a match must also be shown, meaning it
        // and all its ancestors are visible.
        if (v.getClass() == type && v.isShown()) return true;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            if (shows(((ViewGroup) v).getChildAt(k), type)) return true;
        }
        return false;
    }

    private String infoField(int id) {
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "", so a missing value and a blank one compare alike.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    @Test
    public void opensWithTitleControlsAndExpandedRows() {
        assertEquals("Alan Walker Hits", a.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        // asset, remote file, live stream, then the feed's two episodes
        assertEquals(5, a.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode Two", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // Row 1 is the remote file, whose uri points at the stub server.
        row(1).performClick();
        settle();
        assertTrue(service().isPlaying());
        assertEquals("http://localhost:8765/remote_song.mp3", service().getCurrentItem().uri);
        assertEquals("Remote Song", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysOnceTheListIsIn() throws Exception {
        // The launch from setup is torn down, so the screen starts again with an AutoPlayTrack
        // extra of 1, the second row.
        controller.pause().stop().destroy();
        controller = ShowScreen.launch("Audio585498", new Intent().putExtra("AutoPlayTrack", 1));
        // No settle is needed: playback has already begun when the launch returns.
        assertTrue(service().isPlaying());
        assertEquals("Remote Song", service().getCurrentItem().title);
    }

    @Test
    public void controlsPlayPauseStopAndMove() throws Exception {
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Bundled Tune", service().getTrackTitle());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        // next and prev step through the rows in order, from row 0 to row 1 and back.
        click(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled Tune", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksThePlayer() throws Exception {
        click(R.id.play);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The change is reported as coming from the user, and 65000 ms then shows as "1:05".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        settle();
        assertEquals(65000, service().getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The screen is destroyed and launched again, so the checked menu items must come from
        // stored settings.
        controller.pause().stop().destroy();
        launch();
        // The options menu is built by hand, with onCreateOptionsMenu and then
        // onPrepareOptionsMenu as the platform calls them, so the checked states can be read.
        Menu m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        assertTrue(m.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
        // With repeat set to all, one tap on the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsSavesOnStopAndLoadsOnNextStart() throws Exception {
        // The click is not settled yet, so the progress bar shown while the refresh runs can still
        // be seen.
        shadowOf(a).clickMenuItem(R.id.refresh);
        ShowScreen.idle();
        assertTrue(shows(a.getWindow().getDecorView(), ProgressBar.class));
        settle();
        assertFalse(shows(a.getWindow().getDecorView(), ProgressBar.class));
        assertEquals(PlaylistStatus.SAVED, Audio585498_PlaylistManager.getStatus(a));
        // Stopping the screen and running the services writes the playlist to
        // Audio585498_playlist.json in the files directory.
        controller.pause().stop();
        ShowScreen.runServices();
        assertTrue(new File(a.getFilesDir(), "Audio585498_playlist.json").exists());
        controller.destroy();
        // With the server down, the next launch can only get its five rows from the saved file.
        server.stop();
        server = null;
        launch();
        assertEquals(5, a.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        // Group 6 of a row's context menu opens the track-info dialog. Rows 0, 1 and 2 are the
        // asset, the remote file and the live stream.
        contextItem(0, 6);
        assertEquals("Bundled Tune", infoField(R.id.title_text));
        assertEquals("A short placeholder tune bundled with the app", infoField(R.id.description_text));
        assertEquals("Placeholder Artist", infoField(R.id.artist_text));
        contextItem(1, 6);
        assertEquals("Remote Song", infoField(R.id.title_text));
        assertFalse(infoField(R.id.artist_text).isEmpty());
        contextItem(2, 6);
        assertTrue(infoField(R.id.title_text).startsWith("Live Radio"));
        assertTrue(infoField(R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failedStreamPageIsNotFetchedAgain() throws Exception {
        server.stop();
        server = null;
        // A server on the same port now answers every request with 404 and no body.
        HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        noPage.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        noPage.start();
        try {
            contextItem(2, 6);
            // One task ran for the first open, and the SHOUTcast field stays blank.
            assertEquals(1, tasksRun);
            assertEquals("", infoField(R.id.shoutcast_text));
            contextItem(2, 6);
            // The second open starts no task, so the failed page is not fetched again, yet the
            // dialog still shows the stream's title.
            assertEquals(1, tasksRun);
            assertEquals("Live Radio", infoField(R.id.title_text));
        } finally {
            noPage.stop(0);
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() throws Exception {
        contextItem(1, 6);
        String artist = infoField(R.id.artist_text);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change recreates the activity, so the reference is taken from the
        // controller again after settling.
        controller.configurationChange(land);
        settle();
        a = (Audio585498) controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote Song", infoField(R.id.title_text));
        assertEquals(artist, infoField(R.id.artist_text));
    }

    @Test
    public void rotationWhileAssetInfoIsReadShowsTheTrackBeforeTheListIsBack() throws Exception {
        // pick leaves the tag read queued in the paused executor, so the rotation happens while
        // the read is still pending.
        pick(0, 6); // the tag read waits in the task queue
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        a = (Audio585498) controller.get();
        // The task runs only after the recreated screen exists, and its result still reaches a
        // dialog that shows the asset's title.
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bundled Tune", infoField(R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlows() throws Exception {
        // The fake media-store provider collects inserted rows and external storage is mounted, so
        // SetRingtoneService can copy files and register them.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreFake.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE));
        // With the write-settings app op denied, the first ringtone request leads through the
        // settings page.
        ops.setMode("android:write_settings", Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        // ringtone: the write-settings page first, then the storage permission
        contextItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShowScreen.idle();
        // The positive button starts the manage-write-settings activity for a result.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode("android:write_settings", Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the returned result moves on to the storage permission, which is
        // requested with code 1.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand as the platform's permission callback, after which
        // settling lets the ringtone be set.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
        // with both permissions held, notification and alarm are set at once
        contextItem(1, 2);
        contextItem(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
        // There are three rows because row 0's ringtone and alarm copies land in different folders
        // and so are separate files, plus row 1's notification.
        assertEquals(3, SetRingtoneServiceTest.MediaStoreFake.rows.size());
        // a live stream is refused
        contextItem(2, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception {
        // Group 4 shares the row, and a remote item's text carries its uri.
        contextItem(1, 4);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song http://localhost:8765/remote_song.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        settle();
        menu(R.id.share);
        // The options-menu share uses the playing track; for the asset row the text holds only the
        // title.
        assertEquals("Listening to Bundled Tune", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adStandInLeavesTheScreenRunning() throws Exception {
        // Loading the ad directly and settling must neither finish the screen nor keep playback
        // from working.
        a.onDelayedAdLoad();
        settle();
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.contentAdLayout));
        click(R.id.play);
        assertTrue(service().isPlaying());
    }
}
