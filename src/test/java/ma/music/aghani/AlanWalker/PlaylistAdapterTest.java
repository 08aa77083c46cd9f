package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReportTaps() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).setFromResources(app,
                R.array.Audio585507_track_files, R.array.Audio585507_track_titles,
                R.array.Audio585507_track_descriptions, R.array.Audio585507_track_types);
        builder.tracks.get(1).title = "";
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        final List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new PlaylistAdapter(app, position -> taps.add(position), null, playlist,
                R.layout.audio_list_row_audio585507));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        assertEquals(3, list.getChildCount());
        TextView title0 = list.getChildAt(0).findViewById(R.id.title);
        TextView title2 = list.getChildAt(2).findViewById(R.id.title);
        assertEquals("Bundled Tune", title0.getText().toString());
        assertEquals(app.getString(R.string.track_has_no_title),
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("A live stream", ((TextView) list.getChildAt(2).findViewById(R.id.description)).getText().toString());
        assertTrue(list.getChildAt(2).isActivated() && title2.getTypeface().getStyle() == Typeface.BOLD);
        assertFalse(list.getChildAt(0).isActivated());
        list.getChildAt(1).performClick();
        assertEquals(1, (int) taps.get(0));
    }
}
