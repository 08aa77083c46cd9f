/*
 * Checks that SetRingtoneService downloads a track, adds it to the media store and makes it the
 * default ringtone, notification or alarm sound, and that a missing asset gives an ERROR broadcast
 * without adding a row. MediaStoreFake is registered under the media store authority, so the
 * service's inserts land in a static list, and the URI that RingtoneManager returns as the default
 * leads back to that row. A local HttpServer on a free port serves five bytes, which must reappear
 * in the file that each row points to.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The platform media store: keeps inserted rows, answers their MIME type. */
    public static class MediaStoreFake extends ContentProvider {
        /**
         * Static so the test can read what the provider stored; onCreate clears it, so each
         * registration starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based list positions: the first insert gets id 1, and getType and the test
            // subtract 1 to find its row.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Answers with the MIME type stored in the row; an id outside 1 to rows.size() throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Creates the service with an intent carrying the item, the folder and the sound type, calls
     * onHandleIntent on the test thread, and then idles so the result broadcast is delivered.
     */
    private void setSound(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER", "Audio585498/playlist");
        intent.putExtra("ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeToTheCopiedFileOrReportsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before any sound is set, so every insert reaches the fake.
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent.getAction()); }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); }});
        final byte[] song = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port, which is then read back into the track URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // The declared length matches the five bytes written, so the client reads the whole
            // body.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = new AudioItem(AudioItem.Source.FILE,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", "Song", "");
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            for (int type : types) {
                setSound(item, type);
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
                // The id at the end of the default URI selects the row the service inserted for
                // this type.
                ContentValues row = MediaStoreFake.rows.get((int) ContentUris.parseId(sound) - 1);
                // The flag that matches the sound type must be TRUE in that row.
                assertEquals(Boolean.TRUE, row.getAsBoolean(type == RingtoneManager.TYPE_RINGTONE
                        ? MediaStore.Audio.Media.IS_RINGTONE : type == RingtoneManager.TYPE_NOTIFICATION
                        ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM));
                // The DATA column names the downloaded copy, which must hold exactly the served
                // bytes.
                assertArrayEquals(song, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
            }
        } finally {
            server.stop(0);
        }

        // An asset that does not exist cannot be copied, so no row is added and the service
        // reports an error.
        setSound(new AudioItem(AudioItem.Source.ASSET, "missing.mp3", "Missing", ""), RingtoneManager.TYPE_ALARM);
        assertEquals(3, MediaStoreFake.rows.size());
        // Three successes in type order, then one ERROR for the missing asset.
        assertEquals(java.util.Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET,
                SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
    }
}
