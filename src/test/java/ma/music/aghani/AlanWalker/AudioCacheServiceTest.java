/*
 * Tests AudioCacheService and the IntentService workers it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver) against a local HttpServer on a free port. The cache service
 * is driven with DOWNLOAD and DELETE intents, and the worker intents it sends are taken from the
 * shadow application's started-service queue. handle() runs a worker's onHandleIntent on the test
 * thread, so the broadcasts it sends wait on the main looper until a test idles it. The server
 * returns TRACK by default, an HTML page for paths containing "page", and, for paths containing
 * "slow", a large body that stalls after its first chunk so a cancel can land mid-transfer.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "ma.music.aghani.AlanWalker.";
    /**
     * Filled in setUp with i mod 256, so the cached file can be compared byte for byte; 3000 bytes
     * is also the progress value the notification must report.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Hand-off for the slow response. slowStarted opens once the first 4096 bytes are flushed, and
     * slowRelease lets the rest go; tearDown opens it too, so the handler thread never sits out
     * its 10 second wait.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                boolean page = exchange.getRequestURI().getPath().contains("page");
                boolean slow = exchange.getRequestURI().getPath().contains("slow");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
                // 3 << 20 is 3,145,728 bytes, far more than the first 4096-byte chunk, so the
                // transfer is still running when the test cancels it.
                byte[] body = slow ? new byte[3 << 20] : TRACK;
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                if (slow) {
                    out.write(body, 0, 4096);
                    out.flush();
                    slowStarted.countDown();
                    try {
                        // Waits at most 10 seconds; if the client has closed the connection, the
                        // write throws and the handler just closes the exchange.
                        slowRelease.await(10, TimeUnit.SECONDS);
                        out.write(body, 4096, body.length - 4096);
                    } catch (Exception e) {
                        // the client went away
                    }
                } else {
                    out.write(body);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // FileDeleteTask runs at once; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        // Drops the map registered under audio_cache.dat, so a map from one test is never found by
        // the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private AudioCacheService startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        // A null intent only creates the service with no start command, which is how the restart
        // test brings up a fresh instance.
        if (intent != null) controller.startCommand(0, 1);
        return controller.get();
    }

    private static Intent cacheIntent(String action, String uri) {
        // The action is the package prefix plus "AudioCache.action." and the name, and the URI
        // travels in the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", uri);
    }

    /** The next service the app started of that class; the others are passed over. */
    private Intent started(String cls) {
        Intent intent;
        // Intents of other classes are taken off the queue and lost, so calls must follow the
        // order the services were started in.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && (P + cls).equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("not started: " + cls);
    }

    private static IntentFilter filter(String downloaderBroadcast) {
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast." + downloaderBroadcast);
        // Adding DEFAULT lets broadcasts that carry that category match as well as those that
        // carry only the action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Counts the downloader's CANCELLED broadcasts in its one element. */
    private int[] countCancelled() {
        final int[] cancelled = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled[0]++;
            }
        }, filter("CANCELLED"));
        return cancelled;
    }

    private void run(Class<? extends IntentService> cls) throws Exception {
        handle(cls, started(cls.getSimpleName()));
        // Idling delivers what the worker broadcast, such as DOWNLOADED, to the cache service and
        // to any receivers the test registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker's part alone: its broadcasts wait on the main looper. */
    private static void handle(Class<? extends IntentService> cls, Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection is needed; the method is found on
        // IntentService but dispatches to the worker's own override on a fresh instance built from
        // the intent.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(cls, intent).create().get(), intent);
    }

    @Test
    public void downloadLandsTheTrackInTheCacheAndPlaysIt() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The cache service must fire this after the download; the test then finds AudioService
        // started with the PLAY action.
        PendingIntent autoplay = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        Intent intent = cacheIntent("DOWNLOAD", base + "track.mp3")
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        // Registered before the service's receiver, so it sees the notification before the
        // finished download takes it down.
        final Notification[] shown = new Notification[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification);
            }
        }, filter("DOWNLOADED"));
        AudioCacheService cache = startCache(intent);

        run(FileDownloader.class);

        Notification progress = shown[0];
        // The progress read just before the notification is removed must equal the full body
        // length, with the file name from the URI as its text.
        assertEquals(TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("track.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("audio/*", acceptHeader);
        String path = cache.getCachePath(base + "track.mp3");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "track.mp3").state);
        assertTrue(cache.hasItem(base + "track.mp3"));
        assertEquals(P + "audio.action.PLAY", started("AudioService").getAction());

        cache.onStartCommand(cacheIntent("DOWNLOAD", base + "track.mp3"), 0, 2); // already in the cache
        // For a URI that is already downloaded, no download notification may be posted.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadMadeBeforeAFileIsSelectedMovesIntoIt() throws Exception {
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", base + "track.mp3"));
        run(FileDownloader.class);
        // The download finished before any file was chosen; running the loader afterwards must
        // keep that item rather than replace it with the file's contents.
        cache.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(cache.hasItem(base + "track.mp3"));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.selectFile("audio_cache.dat");
        cache.onStartCommand(cacheIntent("DOWNLOAD", base + "track.mp3"), 0, 1);
        run(FileDownloader.class); // the finished download starts a save
        handle(AudioCacheSaver.class, started("AudioCacheSaver"));
        // Makes the status change below carry a later stamp than the save that just ran.
        Thread.sleep(2); // the app's stamps are wall-clock milliseconds
        cache.setItemStatus(base + "track.mp3", CacheItem.CacheState.READY); // after the saver wrote
        shadowOf(Looper.getMainLooper()).idle(); // SAVED arrives
        controller.destroy();
        // Destroying the service must start another save, because a change was made after the last
        // one was written.
        assertNotNull(started("AudioCacheSaver"));
    }

    @Test
    public void cancelOfEveryDownloadNeedsNoExtras() {
        final int[] cancelled = countCancelled();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A CANCEL with no FROM_URI extra must still give exactly one CANCELLED broadcast.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled[0]);
    }

    @Test
    public void cacheMapIsKeptAcrossARestart() throws Exception {
        String uri = base + "track.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().selectFile("audio_cache.dat");
        first.get().onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        String path = first.get().getCachePath(uri);
        first.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // a new process holds no maps

        // A second instance started with no intent; selecting the same file and running the loader
        // must restore both the item and its cache path.
        AudioCacheService second = startCache(null);
        second.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);

        assertTrue(second.hasItem(uri));
        assertEquals(path, second.getCachePath(uri));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "slow.mp3";
        final int[] cancelled = countCancelled();
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started("FileDownloader"));
        // startCommand hands the intent to the IntentService's own worker thread, so the test
        // thread stays free while the body stalls.
        downloader.create().startCommand(0, 1); // downloads on the service's own worker thread
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        cache.cancelDownload(uri);
        // The CANCEL intent the cache service sent reaches the same downloader instance as a
        // second start.
        downloader.withIntent(started("FileDownloader")).startCommand(0, 2);
        downloader.destroy(); // what its stopSelf() leads to
        slowRelease.countDown();
        // Polls for up to 250 × 20 ms = 5 s, idling the looper each time, until both CANCELLED
        // broadcasts have arrived.
        for (int i = 0; i < 250 && cancelled[0] < 2; i++) { // the worker's own CANCELLED ends the run
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, cancelled[0]);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        // Neither the finished file nor its ".part" file may be left behind, and the cache service
        // must leave the foreground.
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertFalse(new File(cache.getCachePath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void pageThatIsNotAudioEndsInError() throws Exception {
        // Served as text/html, so the download must end in ERROR, with no item and no file left.
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", base + "page.mp3"));

        run(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "page.mp3").state);
        assertFalse(cache.hasItem(base + "page.mp3"));
        assertFalse(new File(cache.getCachePath(base + "page.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", base + "track.mp3"));
        run(FileDownloader.class);
        File file = new File(cache.getCachePath(base + "track.mp3"));
        assertTrue(file.exists());

        // FileDeleteTask runs at once under the executor set in setUp; the idle that follows
        // delivers its result.
        cache.onStartCommand(cacheIntent("DELETE", base + "track.mp3"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.hasItem(base + "track.mp3"));
        // The file and the cached entry are gone, but getItem still returns a record, now in the
        // READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(base + "track.mp3").state);
    }
}
