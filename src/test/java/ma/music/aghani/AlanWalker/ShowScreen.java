/*
 * Starts an app screen under Robolectric the way the launcher does and provides host helpers that
 * the screen tests reuse. launch registers an AudioService binder, builds the activity from a
 * launcher intent, and then runServices delivers every intent the screen started to one cached
 * instance per service class, idling all loopers between deliveries. PlatformDialogs sends
 * managed-dialog calls to Activity's own code. The show test prints the visible view tree and
 * draws the decor view into a PNG under target.
 */
package ma.music.aghani.AlanWalker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts a screen as the launcher does, with Robolectric as the host, prints its views and writes
 * target/screen-NAME.png: mvn -q test -Dtest=ShowScreen -Dscreen=Audio585498 -Dsurefire.failIfNoSpecifiedTests=false
 * The static methods are the host's part (launch, run started services), reused by the screen tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShowScreen {
    /**
     * The platform's managed dialogs: prepared on every showDialog, saved and restored with the
     * activity. (Robolectric's own ShadowActivity keeps them apart and prepares each only once.)
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        /**
         * The activity that this shadow belongs to.
         */
        @RealObject Activity real;

        @ForType(Activity.class)
        interface Calls {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
            @Direct void dismissDialog(int id);
        }

        /**
         * Passes null arguments, as the one-argument platform method does.
         */
        @Implementation protected void showDialog(int id) { showDialog(id, null); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return Reflector.reflector(Calls.class, real).showDialog(id, args); }
        @Implementation protected void removeDialog(int id) { Reflector.reflector(Calls.class, real).removeDialog(id); }
        @Implementation protected void dismissDialog(int id) { Reflector.reflector(Calls.class, real).dismissDialog(id); }
    }

    /**
     * One instance per service class name; launch clears it, so a new screen never sees services
     * left over from an earlier one.
     */
    static final Map<String, Service> services = new HashMap<>();

    /** Builds the screen from its launcher intent; AudioService answers its bind as the system would. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch(String name) throws Exception {
        return launch(name, new Intent());
    }

    /** As launch(name), with the extras of {@code extras} on the intent (as a notification would add them). */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch(String name, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        // AudioService is created first and its binder is registered, so a bindService call from
        // the screen connects to the same instance that runServices later starts.
        Service audio = service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app.getPackageName(), app.getPackageName() + "." + name)).putExtras(extras);
        // Fails with the screen name when no activity in the manifest matches the launcher intent.
        assertNotNull("no launcher entry for " + name, app.getPackageManager().resolveActivity(intent, 0));
        ActivityController<Activity> c = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Services that the screen started during setup are run only after setup ends.
        runServices();
        return c;
    }

    /** The track arrays name localhost:8765: binds it, waiting while another run on this machine holds it. */
    static <T> T onTrackPort(java.util.concurrent.Callable<T> bind) throws Exception {
        // 600 retries 200 ms apart give up after about 120 s; only BindException is retried, and
        // any other failure propagates at once.
        for (int tries = 0; ; tries++) {
            try {
                return bind.call();
            } catch (java.net.BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(200);
            }
        }
    }

    static Service service(String cls) throws Exception {
        if (!services.containsKey(cls)) {
            services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(Service.class)).create().get());
        }
        return services.get(cls);
    }

    /** Delivers every started-service intent to its service (one instance per class) until none is left. */
    static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each delivery gets its own start id, counting up from 1.
        for (int id = 1; ; id++) {
            // Idling before each poll lets a service that an earlier handler started appear in the
            // queue; the loop ends when the queue is empty.
            idle();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) return;
            service(i.getComponent().getClassName()).onStartCommand(i, 0, id);
        }
    }

    /** Lets every looper (main and service workers) finish what is queued. */
    static void idle() {
        // Three passes because work on one looper can post to a looper that was already idled in
        // the same pass; a hand-off chain that runs deeper than three passes can still be left
        // queued.
        for (int n = 0; n < 3; n++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
        }
    }

    static void print(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids that have no resource entry, such as generated ones, are printed as numbers
            // instead.
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { id = " #" + v.getId(); }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A view that is not VISIBLE, whether GONE or INVISIBLE, is skipped together with all of
        // its children.
        if (v.getVisibility() == View.VISIBLE) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k), indent + "  ");
        }
    }

    @Test
    public void show() throws Exception {
        // The screen comes from the "screen" system property and defaults to Audio585498.
        String name = System.getProperty("screen", "Audio585498");
        Activity a = launch(name).get();
        View root = a.getWindow().getDecorView();
        print(root, "");
        // At w360dp-h640dp-mdpi the decor view measures 360 by 640 px; NATIVE graphics mode is
        // what makes drawing produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
