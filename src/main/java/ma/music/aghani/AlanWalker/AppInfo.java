/*
 * Gives the app's display name: getNameId returns the label's resource id, and getName turns it
 * into text, falling back to the package manager's label when the id is 0 or -1.
 */
package ma.music.aghani.AlanWalker;

import android.content.Context;

/** The app's name, used where a share text has no track to name. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label (0 if the label is not a resource). */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getNameId gave, or the package manager's label without one. */
    public static String getName(Context context, int nameId) {
        if (nameId != 0 && nameId != -1) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
