/*
 * Drives Audio585518 through Robolectric the way a user would: each test launches it, taps rows,
 * buttons and menu entries, then checks views, dialogs, toasts and the state of the AudioService.
 * setUp creates real AudioService and Audio585518_PlaylistManager instances and hands the
 * service's own binder back to bindService. Robolectric does not run started services itself, so
 * pump() delivers every startService intent the screen sends to those two objects and keeps any
 * others in started. Every interaction helper ends with pump(), so assertions see the state after
 * queued looper work and service intents have settled. Some tests replace the HTTP server on port
 * 8765 with one that answers 404, to check what the screen does when a fetch fails.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio585518 started from its launcher intent, with a real AudioService behind the binder and its
 * playlist manager run on each intent the screen sends. StubServer stands in for the media host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowScreen.PlatformDialogs.class)
public class Audio585518Test {
    /**
     * Package prefix for the component class names that pump() routes on and for the extra keys
     * read in the ringtone test.
     */
    private static final String X = "ma.music.aghani.AlanWalker.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Service intents aimed at neither AudioService nor the playlist manager, kept in the order
     * they were sent; the ringtone test reads them back as SetRingtoneService requests.
     */
    private final List<Intent> started = new ArrayList<>();
    private Application app;
    private AudioService service;
    private Audio585518_PlaylistManager manager;
    private StubServer server;
    private Audio585518 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        // The shadow MediaPlayer reports a duration of 1000 ms and no preparation delay for every
        // source, which is why a playing track shows "0:01" as its total time and the seek bar's
        // max is 1000.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this same object's binder, so whatever the screen does
        // through the binder shows up in the service fields the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        manager = Robolectric.buildService(Audio585518_PlaylistManager.class).create().get();
        // Resets the playlist held statically by the manager, so a list loaded in one test cannot
        // carry over into the next launch.
        Audio585518_PlaylistManager.setCurrentPlaylist(null);
    }


    private static StubServer startServer() throws Exception {
        // Serves the stubs/www folder on port 8765; the tests that stop it assign a fresh instance
        // back to server before they end, so tearDown always has a running one to stop.
        return ShowScreen.onTrackPort(() -> StubServer.start(8765, new File("stubs/www")));
    }

    /** Holds port 8765 with a server that answers every request with 404. */
    private static HttpServer deadServer() throws Exception {
        HttpServer dead = ShowScreen.onTrackPort(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0));
        dead.createContext("/", e -> {
            // A length of -1 sends the headers with no body, so every request ends as an empty
            // 404.
            e.sendResponseHeaders(404, -1);
            e.close();
        });
        dead.start();
        return dead;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<Audio585518> launch() {
        return launch(new Intent());
    }

    private ActivityController<Audio585518> launch(Intent extras) {
        // Builds the same MAIN/LAUNCHER intent the home screen would send and merges in the
        // caller's extras, such as AutoPlayTrack; resolveActivity fails the test if the manifest
        // does not declare the screen for that intent.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, X + "Audio585518").putExtras(extras);
        assertNotNull(app.getPackageManager().resolveActivity(i, 0));
        // setup() runs the screen through create, start, postCreate, resume and visible; the
        // pump() that follows delivers the service intents those steps sent.
        ActivityController<Audio585518> c = Robolectric.buildActivity(Audio585518.class, i).setup();
        screen = c.get();
        pump();
        return c;
    }

    /** Runs the main looper and hands the intents the screen sends to the service and the manager. */
    private void pump() {
        // Capped at 50 rounds so a screen that keeps sending intents cannot hang the test; the
        // round number n is passed as the startId, and the loop ends early once no started service
        // is left.
        for (int n = 0; n < 50; n++) {
            // Idling first runs posted work that may itself send the next service intent.
            shadowOf(Looper.getMainLooper()).idle();
            Intent s = shadowOf(app).getNextStartedService();
            if (s == null) return;
            String name = s.getComponent().getClassName();
            if (name.equals(X + "AudioService")) service.onStartCommand(s, 0, n);
            else if (name.equals(X + "Audio585518_PlaylistManager")) manager.onHandleIntent(s);
            else started.add(s);
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        pump();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private View row(int index) {
        // Scrolling and then idling lets the RecyclerView lay out and bind the target row, because
        // findViewByPosition returns null for a row that has no view.
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list().getLayoutManager().findViewByPosition(index);
    }

    private AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
    }

    /** Index of the first row of a kind: "asset", "file" (remote) or "live". */
    private int rowOf(String kind) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // An asset counts as "asset" even when its source is live; only non-asset items are
            // then split into "live" and "file". For example, with rows asset, file, live in that
            // order, rowOf("live") returns 2.
            if (kind.equals(item(i).isAsset() ? "asset" : item(i).source.isLive() ? "live" : "file")) return i;
        }
        throw new AssertionError("no " + kind + " row");
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextItem(int index, int titleId) {
        assertTrue(row(index).performLongClick());
        // The long press must open the context menu as an AlertDialog with a list. Entries are
        // matched by their shown title rather than their position, so reordering the menu does not
        // break the tests.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int k = 0; k < entries.getAdapter().getCount(); k++) {
            if (entries.getAdapter().getItem(k).toString().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(k);
                pump();
                return;
            }
        }
        throw new AssertionError("no context item " + app.getString(titleId));
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    private Menu toolbarMenu() {
        // Relies on the layout's root view having the Toolbar as its first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) view(android.R.id.content)).getChildAt(0);
        return ((Toolbar) content.getChildAt(0)).getMenu();
    }

    /**
     * Opens the track-info dialog of a row and waits for its fetch. Robolectric's showDialog calls
     * onPrepareDialog only when it creates the dialog, so the one shown before is removed first.
     */
    private Dialog trackInfo(int index) throws Exception {
        screen.removeDialog(2);
        contextItem(index, R.string.audio_context_menu_track_info);
        // Waits up to 10 seconds for the screen's metadata fetch, so the dialog fields are filled
        // before they are read; this is skipped when the screen holds no task.
        if (screen.metadataTask != null) screen.metadataTask.get(10, TimeUnit.SECONDS);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String field(Dialog info, int id) {
        TextView v = info.findViewById(id);
        // A hidden field reads as null, so a test can assert that a whole section of the dialog is
        // left out.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /**
     * Casts to the support-library AlertDialog, because the dialogs the screen shows for these
     * flows are of that kind.
     */
    private void positive() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    /** Answers the system's permission screen for the storage request. */
    private void grantStorage(int requestCode) {
        // The screen must have started the permission request for a result with this request code.
        // The result delivered back carries the same extras the system's permission screen would
        // return.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        pump();
    }

    @Test
    public void opensWithTitleControlsAndRows() {
        launch();
        assertEquals(app.getString(R.string.Audio585518_activity_title), screen.getSupportActionBar().getTitle().toString());
        // The six playback controls must all be visible on launch, before any track is chosen.
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        String[] titles = app.getResources().getStringArray(R.array.Audio585518_track_titles);
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        // The third title in the resource array must be the live row's title, so part of the list
        // order is fixed by the resources.
        assertEquals(titles[2], item(rowOf("live")).title);
    }

    @Test
    public void tappingRowPlaysItAndControlsFollow() {
        launch();
        int asset = rowOf("asset");
        row(asset).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(asset, service.getPlaylist().getCurrentIndex());
        assertEquals(item(asset).title, text(R.id.track_title));
        // A duration of 1000 ms from the media info provider is shown as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(1000, ((SeekBar) view(R.id.seekbar)).getMax());
    }

    @Test
    public void playPauseStopPreviousNext() {
        launch();
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        launch();
        row(rowOf("asset")).performClick();
        pump();
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // fromUser is true, as if the user had dragged the bar; 600 of a 1000 max must become a
        // service position of exactly 600.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        pump();
        assertEquals(600, service.getPosition());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestart() {
        ActivityController<Audio585518> first = launch();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Sets repeat mode from the options menu, not the indicator, so both ways of changing the
        // mode are covered.
        option(R.id.repeat_mode_all);
        first.pause().stop().destroy();
        launch();
        Menu menu = toolbarMenu();
        // Called by hand so that the checked states in the menu reflect the modes restored after
        // the restart.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Starting from repeat-all, a single tap on the indicator must give the repeat-off toast.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedIsExpandedRefreshedSavedOnStopAndLoadedOnNextStart() throws Exception {
        ActivityController<Audio585518> first = launch();
        int rows = list().getAdapter().getItemCount();
        // More than four rows shows that the feed was expanded into its tracks.
        assertTrue(rows > 4);
        assertTrue(toolbarMenu().findItem(R.id.refresh) != null);
        option(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio585518_PlaylistManager.getStatus(app));
        // Stopping and destroying the screen is what writes Audio585518_playlist.json into the
        // files dir.
        first.pause().stop().destroy();
        pump();
        assertTrue(new File(app.getFilesDir(), "Audio585518_playlist.json").exists());
        server.stop();
        // With the host answering 404 and the in-memory playlist cleared, the second launch can
        // only get its rows from the file saved on stop, so an equal row count proves that file
        // was loaded.
        HttpServer dead = deadServer();
        Audio585518_PlaylistManager.setCurrentPlaylist(null);
        launch();
        dead.stop(0);
        // The working server is restored before the check so that tearDown still has a live one to
        // stop.
        server = startServer();
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        launch();
        Dialog info = trackInfo(rowOf("asset"));
        assertEquals(item(rowOf("asset")).title, field(info, R.id.title_text));
        assertEquals(item(rowOf("asset")).description, field(info, R.id.description_text));
        // An asset's artist comes from reading its tags, while its title and description come from
        // the list item itself.
        assertEquals("Placeholder Artist", field(info, R.id.artist_text));
        info.dismiss();
        info = trackInfo(rowOf("file"));
        assertEquals("Stand-in Artist", field(info, R.id.artist_text));
        assertEquals("Remote Album", field(info, R.id.album_text));
        info.dismiss();
        info = trackInfo(rowOf("live"));
        // For a live stream the dialog title only starts with the row title; the status page adds
        // text after it.
        assertTrue(field(info, R.id.title_text).startsWith(item(rowOf("live")).title));
        assertTrue(field(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        launch();
        int live = rowOf("live");
        server.stop();
        HttpServer dead = deadServer();
        // The first fetch runs against the 404 server and fails.
        trackInfo(live).dismiss();
        dead.stop(0);
        server = startServer();
        // After the working server is back, the title is plain and the status section is hidden,
        // which shows the earlier failure was remembered and the status page was not asked for
        // again.
        Dialog info = trackInfo(live);
        assertEquals(item(live).title, field(info, R.id.title_text));
        assertEquals(null, field(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughPermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Denying the write-settings app-op makes the ringtone flow send the user to the system
        // settings screen first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        int asset = rowOf("asset");
        // Ringtone: the write-settings screen first, then the storage permission
        contextItem(asset, R.string.audio_context_menu_ringtone);
        // Confirms the explanation dialog the screen shows before leaving for settings.
        positive();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result comes back, as it would be after the user
        // flipped the switch.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        // The ringtone flow asks for storage with request code 1, and the notification flow below
        // uses 2.
        grantStorage(1);
        // Notification: storage refused before, so the reason is shown first
        shadowOf(app).denyPermissions(STORAGE);
        // With storage denied and the rationale flag set, the screen must show its reason dialog
        // before asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextItem(asset, R.string.audio_context_menu_notification_sound);
        positive();
        grantStorage(2);
        // Alarm: everything granted
        contextItem(asset, R.string.audio_context_menu_alarm_sound);
        // Each of the three flows ends in exactly one SetRingtoneService start, kept in the order
        // ringtone, notification, alarm.
        assertEquals(3, started.size());
        // Expected RINGTONE_TYPE values for ringtone, notification and alarm, in that order.
        int[] types = {1, 2, 4};
        for (int k = 0; k < 3; k++) {
            Intent set = started.get(k);
            assertEquals(types[k], set.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(item(asset).uri, ((AudioItem) set.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals("Audio585518/playlist_1022276_532887_585518", set.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void shareFromContextMenuAndOptionsMenu() {
        launch();
        int file = rowOf("file");
        contextItem(file, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string with the title, then a space, then the item's
        // uri.
        assertEquals(app.getString(R.string.listening_to, item(file).title) + " " + item(file).uri, send.getStringExtra(Intent.EXTRA_TEXT));
        row(file).performClick();
        pump();
        // The options-menu share uses the track that is playing, which was set by the row tap just
        // before.
        option(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, item(file).title) + " " + item(file).uri, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackOfTheIntentPlaysOnceTheListIsIn() {
        // AutoPlayTrack is a row index; playback may start only once the list has loaded, which is
        // why the check comes after launch and pump.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(item(1).title, service.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() throws Exception {
        ActivityController<Audio585518> c = launch();
        Dialog shown = trackInfo(rowOf("file"));
        String title = field(shown, R.id.title_text);
        // recreate() acts like a rotation. The dialog must be built again as a new object yet keep
        // the title and artist that were fetched before.
        c.recreate();
        screen = c.get();
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(shown, info);
        assertTrue(info.isShowing());
        assertEquals(title, field(info, R.id.title_text));
        assertEquals("Stand-in Artist", field(info, R.id.artist_text));
    }

    @Test
    public void rotationWhileAssetInfoIsReadShowsTheTrackBeforeTheListIsBack() throws Exception {
        ActivityController<Audio585518> c = launch();
        ShadowPausedAsyncTask.overrideExecutor(command -> { }); // the tag read never ends
        int asset = rowOf("asset");
        AudioItem track = item(asset);
        contextItem(asset, R.string.audio_context_menu_track_info);
        c.recreate(); // the progress dialog comes back while the list is still loading
        screen = c.get();
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title is compared with the item captured before recreate, because the list is not
        // back yet while the tag read never completes.
        assertEquals(track.title, field(info, R.id.title_text));
    }

    @Test
    public void adStandInLeavesTheScreenRunning() {
        launch();
        // Called directly; the screen must not finish, and a row tap afterwards must still start
        // playback.
        screen.onDelayedAdLoad();
        pump();
        assertFalse(screen.isFinishing());
        row(0).performClick();
        pump();
        assertTrue(service.isPlaying());
    }
}
