/*
 * Tests two background tasks against a local HTTP server that each test fills with pages.
 * MetadataFetchTask is checked against a status page that is malformed or missing, and
 * HtmlInfoTask against a remote mp3 with or without an ID3v2.4 tag. Each task is run to the end
 * with finish, so the listener results arrive in a fixed order before the assertions compare them.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private String base;
    /**
     * Both MetadataFetchTask callbacks append here, so the assertion checks their exact order
     * across both runs.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void page(String path, int code, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * get only waits for the background work; whatever the task posts to Robolectric's paused main
     * looper runs only once the looper is idled.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MetadataFetchTask fetchTask() {
        return new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
            @Override
            public void onSuccess(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onDownloadStatus(String uri, int status) {
                calls.add(uri + " " + status);
            }
        });
    }

    @Test
    public void badStatusPageIsReportedWithTheUriThenNull() throws Exception {
        page("/7.html", 200, "<html><body>no status here</body></html>".getBytes("UTF-8"));
        MetadataFetchTask task = fetchTask();
        // Only /7.html is served, so the expected results can only come from the task reading that
        // path on the host of the given URI.
        task.execute(base + "/live");
        finish(task);
        // createContext throws if the path already has a handler, so the old page must be removed
        // first.
        server.removeContext("/7.html");
        page("/7.html", 404, new byte[0]);
        task = fetchTask();
        task.execute(base + "/other");
        finish(task);
        // A page without a status line gives -3, and a 404 gives -1; each is followed by a null
        // result.
        assertEquals(Arrays.asList(base + "/live -3", null, base + "/other -1", null), calls);
    }

    /** An ID3v2.4 text frame: syncsafe size, encoding byte, text. */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, String text, String charset) throws Exception {
        byte[] data = text.getBytes(charset);
        // The +1 counts the encoding byte that precedes the text. For the 200-character album,
        // size 201 is written as the syncsafe bytes 0, 0, 1, 73.
        int size = data.length + 1;
        out.write(id.getBytes("ISO-8859-1"));
        out.write(new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0, (byte) encoding});
        out.write(data);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TALB", 0, new String(new char[200]).replace('\0', 'A'), "ISO-8859-1"); // size past 127: syncsafe
        frame(frames, "TIT2", 3, "Caf\u00e9 Song", "UTF-8");
        // Java's UTF-16 encoder writes a byte-order mark, which encoding 1 requires.
        frame(frames, "TPE1", 1, "Some Singer", "UTF-16");
        frame(frames, "TDRC", 0, "2015-12-03", "ISO-8859-1");
        int size = frames.size() + 20; // 20 bytes of padding
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Only the two low size bytes are written, and the high one is not masked, so this holds
        // only for sizes under 16384. Here size is 308, written as 2 and 52.
        file.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        frames.writeTo(file);
        file.write(new byte[20 + 500]);
        page("/tagged.mp3", 200, file.toByteArray());
        page("/plain.mp3", 200, new byte[500]);
        List<TrackInfo> infos = new ArrayList<>();
        for (String path : new String[] {"/tagged.mp3", "/plain.mp3"}) {
            HtmlInfoTask task = new HtmlInfoTask(infos::add);
            task.execute(base + path);
            finish(task);
        }
        TrackInfo info = infos.get(0);
        // Only the first four characters of TDRC are expected as the year.
        assertEquals(Arrays.asList("Caf\u00e9 Song", "Some Singer", new String(new char[200]).replace('\0', 'A'), "2015"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        assertNull(infos.get(1));
    }
}
