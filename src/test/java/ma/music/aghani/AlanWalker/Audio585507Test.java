/*
 * Drives the Audio585507 screen under Robolectric and checks what the user sees against the bound
 * AudioService. Each test calls open() to get the activity and the service, acts through helpers
 * that click views, menu items or context-menu entries, and then calls run() so queued service
 * work is delivered before anything is asserted. The media player shadow reports every source as
 * 200000 ms long. Tests that fetch track info over HTTP keep their server in a field so tearDown
 * stops it even when an assertion fails. Dialog helpers read the latest dialog, so they only work
 * straight after the step that shows it.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of screen Audio585507, started from its launcher entry with a bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio585507Test {
    private Application app;
    private AudioService service;
    private ActivityController<Audio585507> controller;
    private Audio585507 screen;
    /**
     * Null unless a test starts the HTTP server; tearDown only stops it when it is set.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 200000 ms and no preparation delay, so a playing
        // track's total reads 3:20 (200 s is 3 min 20 s) and the seek bar maximum is 200000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }


    /** Starts the screen from its launcher entry, with a new AudioService answering its bind. */
    @SuppressWarnings("unchecked")
    private void open() {
        try {
            // The cast goes through ActivityController<?> so the compiler accepts narrowing to
            // Audio585507, which is why the unchecked warning is suppressed.
            controller = (ActivityController<Audio585507>) (ActivityController<?>) ShowScreen.launch("Audio585507");
            service = (AudioService) ShowScreen.service(AudioService.class.getName());
        } catch (Exception e) {
            // Checked failures become AssertionError, so tests need no throws clause and still
            // fail with the cause attached.
            throw new AssertionError(e);
        }
        // This activity instance goes stale after controller.recreate(), so tests that recreate
        // must read controller.get() again.
        screen = controller.get();
    }

    /** Idles, handing every started-service request to its service. */
    private void run() {
        try {
            ShowScreen.runServices();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private View row(int position) {
        // getChildAt indexes the child views attached to the RecyclerView, so positions only match
        // rows while all of them are laid out.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // run() follows the click so the effect of any service intent the click sent is applied
        // before the caller asserts.
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, String entry) {
        row(position).showContextMenu();
        // The long-press shows the context menu as an AlertDialog whose list holds the MenuItems.
        // The first entry whose title matches is clicked, and the helper returns. If no title
        // matches, the test fails.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(entry)) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }

    private void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run();
    }

    /** Opens the track info of a row and waits for its task; returns the info dialog's view. */
    private View trackInfo(int position) throws Exception {
        contextMenu(position, "Track info");
        // The task is null when the screen shows the info without fetching anything. Otherwise get
        // blocks for up to 10 s and throws on timeout. The run() after it delivers the posted
        // result that replaces the progress dialog.
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        run();
        return infoView();
    }

    private View infoView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is closed or is still the progress dialog, so a
        // null result means no info dialog appeared.
        return dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog.findViewById(R.id.scrollview) : null;
    }

    private static String info(View view, int id) {
        TextView field = view.findViewById(id);
        // A hidden field reads as "-", so fields() can tell a hidden field from an empty one.
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : "-";
    }

    /** The info dialog's fields: title|artist|album|year|description|shoutcast, "-" for a hidden one. */
    private static String fields(View view) {
        return info(view, R.id.title_text) + "|" + info(view, R.id.artist_text) + "|" + info(view, R.id.album_text) + "|"
                + info(view, R.id.year_text) + "|" + info(view, R.id.description_text) + "|" + info(view, R.id.shoutcast_text);
    }

    /** Grants the screen's pending permission request through the system's answer. */
    private void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
        // The permission request arrives as an activity started for result. Answering it with the
        // framework's names and results extras makes the screen see the permission as granted.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        run();
    }

    private Intent shared() {
        // getNextStartedActivity consumes the intent, so each share needs exactly one call here.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        open();
        assertEquals("Alan Walker Remixes", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.prev) && shown(R.id.next)
                && shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat) && shown(R.id.seekbar));
        assertEquals("Bundled Tune", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Remote Song", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        // not expandable: no refresh item; the ad stand-in leaves its layout empty and the screen running
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // A full background and foreground cycle must leave the screen running.
        controller.pause().stop().restart().start().resume();
        run();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        open();
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        // Port 8765 is the same one the track-info test serves on.
        assertEquals("http://localhost:8765/remote_song.mp3", service.getCurrentItem().uri);
        assertEquals("Remote Song", text(R.id.track_title));
        assertEquals("3:20", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(200000, seekBar.getMax());
        assertTrue(row(1).isActivated() && !row(0).isActivated());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        open();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Bundled Tune", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bundled Tune", text(R.id.track_title));
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping resets the elapsed time to 0:00, not just the buttons.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausedTimeStopsBlinkingWhenTheScreenCloses() {
        open();
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // After destroy, three 500 ms idles must leave the elapsed-time view's visibility
        // unchanged. Any repeating toggle must therefore be cancelled when the screen closes.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }
    }

    @Test
    public void seekBarMovesThePlayer() {
        open();
        row(0).performClick();
        run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Passing fromUser as true acts as a drag. 65000 ms formats as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        run();
        assertEquals(65000, service.getPosition());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // A single tap on the repeat indicator selects repeating the current song. The menu then
        // switches to all tracks.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        controller.pause().stop().destroy();
        // A new screen and a freshly read service must still report both modes, so they outlive
        // the destroyed screen.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu options = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu directly refreshes the checked states from the restored
        // modes before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        server = ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
        // Each entry is a prefix of the joined fields, in the order
        // title|artist|album|year|description|shoutcast. The live stream's shoutcast text
        // continues past the status line, so it is matched with startsWith and contains.
        String[] expected = {"Bundled Tune 07|Placeholder Artist|Bundled Album|2020|A short placeholder tune bundled with the app|-",
                "Remote Song|Stand-in Artist|Remote Album|2021|A song on the remote media host|-",
                "Live Radio\n\nLive Loop|-|-|-|A live stream|" + app.getString(R.string.metadata_status_online) + "\n"};
        for (int row = 0; row < 3; row++) {
            // a fresh screen each: Robolectric prepares a managed dialog only when it creates it
            open();
            String fields = fields(trackInfo(row));
            assertTrue(fields, fields.startsWith(expected[row]));
            // Only the live stream (row 2) must report its listener limit, formatted with 32.
            assertTrue(fields, row < 2 || fields.contains(app.getString(R.string.metadata_max_listeners, 32)));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() throws Exception {
        open();
        String before = fields(trackInfo(0));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Recreating swaps the activity, so screen is read again before use.
        controller.recreate();
        screen = controller.get();
        run();
        // the framework re-creates a managed dialog that was showing (Robolectric's activity shadow keeps none)
        screen.showDialog(Audio585507.DIALOG_TRACK_INFO_ACTIVITY);
        // The re-shown dialog is a new object but must hold the same fields, so the info survives
        // the recreate.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(before, fields(infoView()));
        assertTrue(before, before.startsWith("Bundled Tune 07|Placeholder Artist"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings access starts out refused, so setting a ringtone must first open the
        // system's write-settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The media store provider is replaced by the test's fake, whose rows list records each
        // inserted sound.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreFake.class, MediaStore.AUTHORITY);
        // Because a rationale is required, the storage request first shows the explanation dialog
        // checked below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        open();
        // ringtone: the write-settings screen, then the storage permission after its rationale
        contextMenu(0, "Set as ringtone");
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        run();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        button(DialogInterface.BUTTON_POSITIVE);
        // The storage permission is requested with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        grant(storage);
        // notification sound and alarm: both permissions held; a live stream is refused
        contextMenu(0, "Set as notification sound");
        contextMenu(0, "Set as alarm sound");
        contextMenu(2, "Set as alarm sound");
        // Only the three sets on row 0 insert a row. The live stream adds none.
        assertEquals(3, SetRingtoneServiceTest.MediaStoreFake.rows.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Rows are numbered in insertion order: 1 for the ringtone, 2 for the notification
            // sound, 3 for the alarm. Each default URI must end in its row's id.
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() {
        open();
        contextMenu(0, "Share");
        assertEquals("Listening to Bundled Tune", shared().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        run();
        menu(R.id.share);
        // The remote track's share text adds its URL, and the bundled one has none.
        assertEquals("Listening to Remote Song http://localhost:8765/remote_song.mp3", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedStreamInfoIsNotFetchedAgainNorKeptPending() throws Exception {
        // The server has no contexts, so every request gets a 404.
        HttpServer down = ShowScreen.onTrackPort(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0));
        down.start();
        open();
        // the stream's status page is missing (404): only the progress dialog closes
        try {
            // A null view means the progress dialog closed and no info dialog took its place.
            assertNull(trackInfo(2));
        } finally {
            down.stop(0);
        }
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state must not mark a fetch as pending, or a recreated screen would start it
        // again.
        assertFalse(state.containsKey("GettingTrackInfo"));
        // the known bad page is not fetched again: the item's own info shows at once
        contextMenu(2, "Track info");
        // No task is started, which proves the failure was remembered.
        assertNull(screen.trackInfoTask);
        assertEquals("Live Radio|-|-|-|A live stream|-", fields(infoView()));
    }
}
