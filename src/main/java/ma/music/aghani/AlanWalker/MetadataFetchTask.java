/*
 * Builds the status-page address from a stream uri by keeping its scheme, host and port and
 * replacing the path with /7.html. It fetches at most about 8 KiB of that page in the background
 * and passes the text to ShoutcastInfo.parse. The status field records how far the fetch got, and
 * the UI thread reads it only when the result is null, to tell the listener why. Because uri and
 * status belong to a single run, each task instance serves one execute.
 */
package ma.music.aghani.AlanWalker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (scheme://host:port/7.html) of a live stream's uri. On the UI
 * thread a failure first reports onDownloadStatus(uri, status) with the uri given to execute, and
 * every fetch ends with onSuccess(info), info null on failure.
 */
class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface DownloadListener {
        void onSuccess(ShoutcastInfo info);

        void onDownloadStatus(String uri, int status);
    }

    /** Status: the page could not be had (bad uri, no connection, HTTP status other than 200). */
    static final int STATUS_NO_PAGE = -1;
    /** Status: the page came but holds no status line. */
    static final int STATUS_BAD_PAGE = -3;
    /** A status page is a few hundred bytes; a server sending its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final DownloadListener listener;
    private String uri;
    /**
     * Stays NO_PAGE until a 200 response has been read, so every earlier failure reports NO_PAGE.
     */
    private int status = STATUS_NO_PAGE;

    MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            // A uri without an explicit port gives -1 here, which URL takes as the scheme's
            // default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast answers other agents with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // The size check runs before each read, so the page can pass the cap by up to one
            // buffer: 8191 bytes plus 1024 gives 9215.
            for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            // From here on, a null result means the page arrived but parsing yielded nothing.
            status = STATUS_BAD_PAGE;
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onDownloadStatus(uri, status);
        }
        listener.onSuccess(info);
    }
}
