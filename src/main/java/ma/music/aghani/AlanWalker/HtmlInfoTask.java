/*
 * Opens an HTTP connection to the URL given to execute and passes the buffered response body to
 * the inherited readId3v2 in the background. Its TrackInfo then goes to the callback on the UI
 * thread.
 */
package ma.music.aghani.AlanWalker;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a remote file's ID3v2 tags from the first bytes of its download. */
class HtmlInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final MetadataCallback callback;

    HtmlInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return readId3v2(new BufferedInputStream(connection.getInputStream()));
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, yields null for the callback.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
