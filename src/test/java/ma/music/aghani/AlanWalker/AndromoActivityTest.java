package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        final List<String> calls = new ArrayList<>();
        String[] parents = new String[0];

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
            calls.add("content");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            calls.add(findViewById(R.id.recycler) != null ? "created with views" : "created without views");
            setToolbarTitle(R.string.Audio585498_activity_title);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
            calls.add(String.format("swatch %08X %08X", swatchRgb, textRgb));
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            calls.add("ad");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void hooksRunInOrderWithToolbarAboveContent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // colorPrimary of AppTheme, and the white text of its dark toolbar_theme
        assertEquals(Arrays.asList("content", "created with views", "swatch FF1565C0 FFFFFFFF", "ad"), screen.calls);
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Toolbar toolbar = (Toolbar) column.getChildAt(0);
        assertEquals("Alan Walker Hits", toolbar.getTitle().toString());
        assertEquals(R.id.recycler, ((ViewGroup) column.getChildAt(1)).getChildAt(0).getId());
    }

    @Test
    public void parentIsReachableOnlyWhenANamedActivityExists() {
        Screen screen = Robolectric.buildActivity(Screen.class).get();
        AndromoActivity.ParentReachabilityChecker checker = new AndromoActivity.ParentReachabilityChecker();
        screen.parents = new String[] {"ma.music.aghani.AlanWalker.NoSuchScreen"};
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] {"ma.music.aghani.AlanWalker.NoSuchScreen", Screen.class.getName()};
        assertTrue(checker.isReachable(screen, "material"));
    }
}
