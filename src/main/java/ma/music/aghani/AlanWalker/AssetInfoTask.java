/*
 * Reads tags from a bundled file: doInBackground seeks to where the asset starts, tries the ID3v2
 * reader from there and falls back to the last 128 bytes for ID3v1. Whatever it returns, including
 * null when reading throws, is handed to the callback by onPostExecute.
 */
package ma.music.aghani.AlanWalker;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/** Reads a bundled file's ID3 tags (ID3v2, else ID3v1) from its AssetFileDescriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            FileChannel channel = new FileInputStream(afd.getFileDescriptor()).getChannel();
            // the asset's bytes start at the start offset, unless the file holds the asset alone
            // (as Robolectric hands it, with the offset it has in the apk)
            long start = channel.size() >= afd.getStartOffset() + afd.getLength() ? afd.getStartOffset() : 0;
            TrackInfo info = readId3v2(Channels.newInputStream(channel.position(start)));
            // An asset shorter than 128 bytes cannot hold the trailing ID3v1 block, so the
            // fallback is skipped and null is returned.
            if (info == null && afd.getLength() >= 128) {
                byte[] last = new byte[128];
                channel.read(ByteBuffer.wrap(last), start + afd.getLength() - 128);
                info = readId3v1(last);
            }
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Closing in finally releases the descriptor even when reading throws.
                afd.close();
            } catch (Exception e) {
                // nothing more to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
