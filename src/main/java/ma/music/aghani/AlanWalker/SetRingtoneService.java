/*
 * Copies a track to the public folder for ringtones, notification sounds or alarms, registers the
 * copy in the media store and makes it the system default for that type. onHandleIntent reads the
 * AudioItem, the optional asset folder and the RingtoneManager type from the intent, and always
 * ends with exactly one local broadcast. setSound picks the folder and the media-store column by
 * type and calls copy. copy writes to a ".part" file and renames it. setSound then removes any
 * earlier media-store row for the same path before inserting a new one.
 */
package ma.music.aghani.AlanWalker;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies its file (a bundled
 * asset or a remote file) to the public folder of that sound type, adds it to the media store
 * marked for that use and makes it the default. Ends with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra keys: the AudioItem parcelable, the asset folder name and a RingtoneManager
     * TYPE_ constant.
     */
    public static final String AUDIO_ITEM = "ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "ma.music.aghani.AlanWalker.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Action of the local broadcast sent on success; ERROR below is sent in every other case.
     */
    public static final String RINGTONE_SET = "ma.music.aghani.AlanWalker.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "ma.music.aghani.AlanWalker.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every path that does not reach setSound's true return, including a
        // missing item, a live source and any exception.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            if (item != null && item.uri != null && !item.source.isLive()) {
                // A missing type extra means TYPE_RINGTONE. A null folder opens the asset by its
                // uri alone.
                done = setSound(item, intent.getStringExtra(AUDIO_FOLDER),
                        intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            }
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well turns failures such as a failed cast or a
            // media-store error into the ERROR broadcast instead of ending the service.
            Log.w(TAG, "Unable to set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? RINGTONE_SET : ERROR));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            // Any other type, including a combination of TYPE_ flags, is reported as a failure.
            default:
                return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory passes; otherwise mkdirs must create it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The file name is the uri's last path segment, for example "song.mp3" for
        // ".../tracks/song.mp3". A missing or empty segment falls back to the title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = String.valueOf(item.title);
        }
        // Every character other than a letter, digit, underscore, space, dot or hyphen becomes
        // "_", so "Song?(1).mp3" turns into "Song__1_.mp3".
        File file = new File(dir, name.replaceAll("[^\\w .-]", "_"));
        copy(item, folder, file);

        String path = file.getAbsolutePath();
        // Spaces become "_" only for this lookup, because getFileExtensionFromUrl gives no
        // extension for names that contain them. An unknown extension leads to audio/mpeg below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName().replace(' ', '_')).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        }
        // Only the column chosen by the switch is set to true.
        values.put(column, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // An earlier entry for the same file is replaced, so the store holds one row per file.
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath chooses the media-store table from where the file lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // A null insert result means no row was added, so the default sound is left unchanged.
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /** Copies the asset folder/uri, or the remote file at uri, to file; a failed copy leaves file as it was. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Writing to name.part and renaming it afterwards means the target file only ever appears
        // complete.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        boolean copied = false;
        try {
            // Assets open as folder/uri, for example "music/tune.mp3" for the folder "music" and
            // the uri "tune.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setRequestProperty("Accept", "audio/*");
                // Any response other than 200 fails the copy before anything is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // A failed rename is also thrown as an IOException, so callers see one kind of error.
            copied = part.renameTo(file);
            if (!copied) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
            // The input is closed and the connection dropped in every case. A leftover .part file
            // is removed whenever the rename did not happen.
            if (!copied) {
                part.delete();
            }
        }
    }
}
