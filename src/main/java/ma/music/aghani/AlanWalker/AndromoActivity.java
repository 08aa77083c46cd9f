/*
 * Gives every screen the same start-up path. onCreate lets the subclass set its content, then,
 * when the toolbar is enabled, moves that content into a vertical column under a new Toolbar and
 * makes the toolbar the support action bar. The toolbar field is set only on that path, and
 * onPostCreate uses it to decide whether to report the toolbar colours. The ad load is posted to
 * the main-thread handler, and onDestroy drops it if it has not run yet. Up navigation resolves
 * the parent class through ParentReachabilityChecker.findParent.
 */
package ma.music.aghani.AlanWalker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the screens: lets the screen set its layout, puts a toolbar above it, hands the toolbar's
 * colours to the screen, loads the screen's ad once it is up and offers Up navigation to a parent.
 * The analytics hooks are kept for the screens that override them; nothing is sent anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null when isToolbarEnabled returns false; onPostCreate then skips
     * onToolbarSwatchReady.
     */
    private Toolbar toolbar;

    /** The screen sets its content view here; called from onCreate before the screen's own code. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before addToolbar, which moves whatever android.R.id.content
        // holds at that moment. A later setContentView would replace the column, toolbar included.
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
            ActionBar actionBar = getSupportActionBar();
            // The base isParentReachable returns false, so the Up arrow appears only for screens
            // that override it.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Puts a toolbar, styled by the toolbar_theme attr when the theme has one, above the content. */
    private void addToolbar() {
        // A result of 0 is taken as "no toolbar theme", and the toolbar is then built with the
        // activity's own context.
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        Context context = toolbarTheme != 0 ? ThemeUtils.getThemeWrapper(this, toolbarTheme) : this;
        toolbar = new Toolbar(context);
        // The background comes from the activity theme's colorPrimary, not from the toolbar theme
        // wrapper.
        toolbar.setBackgroundColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Index 0 is taken each time because removeViewAt shifts the remaining children down. Each
        // child gets height 0 and weight 1, so two children would each get half of the space below
        // the toolbar.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            column.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        content.addView(column, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The toolbar is set as the action bar only after it is attached, so the
        // getSupportActionBar call in onCreate finds it.
        setSupportActionBar(toolbar);
    }

    /** Once the screen's onCreate has run: hand it the toolbar colours, then load its ad when it is up. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The toolbar theme is resolved again because addToolbar does not keep it. Without a
            // toolbar theme, the text colour passed on is -1.
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            int textColor = toolbarTheme != 0
                    ? ThemeUtils.getForegroundColor(ThemeUtils.getThemeWrapper(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        }
        // Posting defers the ad load to a later turn of the main looper instead of running it
        // during creation. The isFinishing check skips it when finish() was called in between.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A post still pending when the activity is destroyed is removed here, so onDelayedAdLoad
        // never runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the screen's menu set-up; the base adds no items of its own, whatever addBaseItems says. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The first listed name that loads and is an Activity becomes the target.
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of it forward and closes the
            // screens above it.
            Class<?> parent = ParentReachabilityChecker.findParent(this, getParentClassNamesArray());
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs whether or not a parent was found, so Up closes this screen even when
            // there is nothing to return to.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is up; the screen loads its ad here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour and its text colour; -1 means no colour. */
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the screen colours the window itself; the base leaves it to the theme either way. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screen's parent, first found wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Tells whether one of an activity's parents is part of this app. */
    public static class ParentReachabilityChecker {

        public ParentReachabilityChecker() {
        }

        /** theme names the navigation style; the screens ask for "material", the only one. */
        public boolean isReachable(Activity activity, String theme) {
            // The theme argument is not read. The result is true only for an AndromoActivity whose
            // name list yields a loadable Activity class.
            return activity instanceof AndromoActivity
                    && findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        static Class<?> findParent(Activity activity, String[] classNames) {
            for (String name : classNames) {
                try {
                    // Passing false loads the class without running its static initialisers. Using
                    // the activity's class loader limits the search to classes in this app.
                    Class<?> c = Class.forName(name, false, activity.getClassLoader());
                    if (Activity.class.isAssignableFrom(c)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            // An empty array, or names that are all missing or not Activities, end here with null.
            return null;
        }
    }
}
