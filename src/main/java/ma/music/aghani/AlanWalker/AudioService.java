package ma.music.aghani.AlanWalker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }
}
