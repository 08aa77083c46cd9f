/*
 * Robolectric test that launches a subclass of Audio585507 and checks the order in which its hooks
 * run and where the toolbar sits. Screen records each overridden hook in calls after calling
 * super, so the list reflects the base class's order: content view, creation with the music
 * controls present, the toolbar swatch, then the ad.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Screen Audio585507, recording the base class's hooks as they reach it. */
    public static class Screen extends Audio585507 {
        /**
         * Entries are added in call order, each after its super call, so an entry means the base
         * work for that hook has finished.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void setContentView() {
            super.setContentView();
            calls.add("content");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            calls.add(findViewById(R.id.music_controls) != null ? "created with controls" : "created without controls");
        }

        @Override
        protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
            super.onToolbarSwatchReady(swatchRgb, textRgb);
            calls.add(String.format("swatch %08X %08X", swatchRgb, textRgb));
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            calls.add("ad");
        }
    }

    @Test
    public void hooksRunInOrderWithToolbarAboveContent() {
        Application app = RuntimeEnvironment.getApplication();
        // A bind to AudioService is answered with the binder of a service built by Robolectric, so
        // the screen's bindService call connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Idling the main looper runs the work the screen posted, before the calls list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // colorPrimary of AppTheme, and the white text of its dark toolbar_theme
        assertEquals(Arrays.asList("content", "created with controls", "swatch FF1565C0 FFFFFFFF", "ad"), screen.calls);
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // The content view's first child is a column: its first child is the toolbar, and its
        // second child holds the recycler.
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Toolbar toolbar = (Toolbar) column.getChildAt(0);
        assertEquals("Alan Walker Remixes", toolbar.getTitle().toString());
        assertEquals(R.id.recycler, ((ViewGroup) column.getChildAt(1)).getChildAt(0).getId());
    }
}
