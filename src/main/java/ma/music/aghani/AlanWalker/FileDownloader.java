/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls download, which resolves the target file,
 * holds a Wi-Fi lock and passes the transfer to Downloader with a ProgressTracker as listener.
 * Cancel requests arrive on the main thread through onStartCommand, and teardown through
 * onDestroy. Both set volatile flags that the tracker hands back to Downloader and that
 * onHandleIntent checks once download returns. onCreate must set broadcastManager before anything
 * is sent.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download and read from the main thread when a cancel arrives.
     */
    volatile ProgressTracker progressTracker;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by cancel or destroy, and read on the worker thread after
     * download returns.
     */
    private volatile boolean cancelled;
    private volatile String currentUrl;
    /**
     * TIMESTAMP extra of the request being handled, or 0 when it has none.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or after an IOException, which
     * also sends ERROR. If the file exists and overwrite is false, the existing file is returned
     * with no download and no broadcast. For a directory toPath, the name is guessed from the URL,
     * so a URL ending in song.mp3 and toPath /sdcard/Music would usually give
     * /sdcard/Music/song.mp3.
     */
    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                String guessedFilename;
                if ((guessedFilename = URLUtil.guessFileName(fromUri, null, null)) == null) {
                    // Only IOException is caught below, so this exception leaves download without
                    // an ERROR broadcast.
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, guessedFilename);
            }

            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Without reference counting, a single release frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring fails it is only logged, and the download goes ahead
                            // without the lock.
                            e.printStackTrace();
                        }
                    }

                    final String localPath = file.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The caller's extras are copied so receivers can match the broadcast to
                        // their request. FROM_URI and TO_PATH are put afterwards, so they replace
                        // any copied values.
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
                    intent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(intent);

                    // Each download gets a fresh tracker, which starts uncancelled.
                    progressTracker = new ProgressTracker(fromUri, new Intent(originalIntent));

                    // The tracker returns its cancelled flag from onProgress, which tells
                    // Downloader whether the request has been cancelled.
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result keeps onHandleIntent from also sending DOWNLOADED.
                    file = null;
                    this.sendError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // isHeld skips the release when the acquire above failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }

                }
            }
        }

        return file;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
        intent.putExtra("ma.music.aghani.AlanWalker.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are raised before super, so a transfer still running on the worker sees the
        // cancellation.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These are kept in fields so onStartCommand, on the main thread, can compare a cancel
        // request with the running download.
        currentUrl = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
        timestamp = intent.getLongExtra("ma.music.aghani.AlanWalker.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("ma.music.aghani.AlanWalker.extra.UNACCEPTABLE_MIME_TYPES");
        // An existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("ma.music.aghani.AlanWalker.extra.OVERWRITE", true);
        if (currentUrl != null && toPath != null) {
            File result = download(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence: a cancelled run sends CANCELLED even if the file was
            // written.
            if (cancelled) {
                sendCancelled(currentUrl, intent);
            } else if (result != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", currentUrl);
                broadcastIntent.putExtra("ma.music.aghani.AlanWalker.extra.TO_PATH", result.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else {
            // Reached when FROM_URI or TO_PATH is missing, so the broadcast's FROM_URI may be
            // null.
            this.sendError(currentUrl, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Cancels are handled here because intents queued for onHandleIntent wait until
                // the running download ends.
                if (action.equals("ma.music.aghani.AlanWalker.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("ma.music.aghani.AlanWalker.extra.FROM_URI");
                    long intentTimestamp = intent.getLongExtra("ma.music.aghani.AlanWalker.extra.TIMESTAMP", 0L);
                    // A cancel request older than the running download does not apply to it.
                    boolean isCancel = true;
                    // For example, a cancel stamped 100 against a download stamped 200 is ignored.
                    // A 0 on either side turns the check off.
                    if (intentTimestamp != 0 && timestamp != 0 && intentTimestamp < timestamp) {
                        isCancel = false;
                    }

                    // Without a URI every download is cancelled.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUrl) && isCancel) {
                        // && binds tighter than ||, so a null URI cancels even when the timestamp
                        // check failed. An empty URI never matches.
                        cancelled = true;
                        if (progressTracker != null) {
                            progressTracker.cancelled = true;
                        }

                        sendCancelled(currentUrl, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }

        // The intent still goes to super, so it is queued for onHandleIntent like any other start.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to Downloader. It stores the total size, broadcasts PROGRESS on each callback
     * and returns the cancel flag.
     */
    private final class ProgressTracker implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report every 5% of the total, but no more often than every 2 MiB.
        @Override
        public final int getProgressInterval() {
            // A total of 104857600 bytes gives 5242880. A total of 10485760 gives 524288, which is
            // raised to 2097152. Before setTotalBytes is called, or when the total is 0, the
            // interval is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS is sent, but true is still returned.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("ma.music.aghani.AlanWalker.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("ma.music.aghani.AlanWalker.extra.FROM_URI", fromUri);
                intent.putExtra("ma.music.aghani.AlanWalker.extra.PROGRESS_BYTES", bytes);
                // This is the value from the last setTotalBytes call, or 0 if it was never called.
                intent.putExtra("ma.music.aghani.AlanWalker.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
