/* Stand-in for the app's remote media host and SHOUTcast server (see the class comment). */
package ma.music.aghani.AlanWalker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote media host and SHOUTcast server (they cannot be had here), on
 * localhost only. It serves the files of one folder with their content types, a live audio/mpeg
 * stream at /stream (the folder's stream.mp3, or its first mp3, looped at its bitrate) and the
 * SHOUTcast status page /7.html built from the stream's live state:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Run: {@code java -cp target/classes ma.music.aghani.AlanWalker.StubServer [port] [folder]}
 * (defaults 8765, stubs/www).
 */
public class StubServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if ("/stream".equals(path)) {
                        serveStream(exchange);
                    } else if ("/7.html".equals(path)) {
                        serveStatus(exchange);
                    } else {
                        serveFile(exchange, path);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static StubServer start(int port, File folder) throws IOException {
        StubServer stub = new StubServer(port, folder);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        start(port, folder);
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".xml")) return "application/rss+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "not found: " + path);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The mp3 the stream loops: stream.mp3, else the folder's first mp3, else null. */
    private File streamSource() {
        File preferred = new File(folder, "stream.mp3");
        if (preferred.isFile()) {
            return preferred;
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".mp3")) {
                    return f;
                }
            }
        }
        return null;
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
        }
        return data;
    }

    /** Size of the ID3v2 tag at the start of the data, 0 if none. */
    private static int id3Size(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
    }

    /** The ID3v2.3/2.4 TIT2 text of the data, or "". */
    private static String id3Title(byte[] data) {
        int end = id3Size(data);
        int pos = 10;
        while (pos + 10 <= end) {
            String id = new String(data, pos, 4, Charset.forName("ISO-8859-1"));
            int size = (data[pos + 4] & 0xff) << 24 | (data[pos + 5] & 0xff) << 16 | (data[pos + 6] & 0xff) << 8 | (data[pos + 7] & 0xff);
            if (size <= 0 || pos + 10 + size > end) {
                break;
            }
            if ("TIT2".equals(id)) {
                int enc = data[pos + 10];
                Charset cs = Charset.forName(enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1");
                return new String(data, pos + 11, size - 1, cs).replace("\u0000", "").trim();
            }
            pos += 10 + size;
        }
        return "";
    }

    /** Bitrate in kbit/s of the first MPEG-1 Layer III frame after the tag, 128 if unknown. */
    private static int bitrate(byte[] data) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int pos = id3Size(data);
        if (pos + 3 < data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0) {
            int rate = kbps[(data[pos + 2] >> 4) & 0x0f];
            if (rate > 0) {
                return rate;
            }
        }
        return 128;
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File source = streamSource();
        if (source == null) {
            sendText(exchange, 404, "text/plain", "no stream source");
            return;
        }
        byte[] data = readAll(source);
        int start = id3Size(data);
        int bitrate = bitrate(data);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Station");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // a quarter second of audio per write, so the stream runs in real time
        int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
        try (OutputStream out = exchange.getResponseBody()) {
            int pos = start;
            while (!Thread.currentThread().isInterrupted()) {
                int n = Math.min(chunk, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos += n;
                if (pos >= data.length) {
                    pos = start;
                }
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File source = streamSource();
        String title = "";
        int bitrate = 0;
        if (source != null) {
            byte[] data = readAll(source);
            title = id3Title(data).replace(",", " ");
            bitrate = bitrate(data);
        }
        String values;
        synchronized (this) {
            values = currentListeners + "," + (source != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + uniqueListeners.size() + "," + bitrate + "," + title;
        }
        sendText(exchange, 200, "text/html", "<html><body>" + values + "</body></html>");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
