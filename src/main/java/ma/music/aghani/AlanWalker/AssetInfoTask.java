package ma.music.aghani.AlanWalker;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

/** Reads a bundled file's ID3 tags (ID3v2, else ID3v1) from its AssetFileDescriptor, which it closes. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try (FileInputStream in = afd.createInputStream()) {
            TrackInfo info = readId3v2(in);
            if (info == null && afd.getLength() >= 128) {
                byte[] last = new byte[128];
                in.getChannel().read(ByteBuffer.wrap(last), afd.getStartOffset() + afd.getLength() - 128);
                info = readId3v1(last);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
