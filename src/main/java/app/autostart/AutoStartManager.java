/*
 * Builds an explicit intent when the entry names a class, and otherwise the package's launcher
 * intent, then starts it as a new task. Failures are logged and never thrown.
 */
package app.autostart;

import android.content.Context;
import android.content.Intent;
import app.util.AppUtils;

/**
 * Starts the apps the config lists for auto start: an entry is a package, optionally with an
 * activity class ("package&class").
 */
public final class AutoStartManager {
    public void launch(Context context, String[] entry) {
        Intent intent;
        // An entry of ["pkg", ""] or just ["pkg"] falls back to the launcher activity; an empty
        // array throws here.
        if (entry.length >= 2 && !entry[1].isEmpty()) {
            intent = new Intent();
            intent.setClassName(entry[0], entry[1]);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(entry[0]);
            if (intent == null) {
                AppUtils.logWarn("AutoStartManager", "no launcher activity: " + entry[0]);
                return;
            }
        }
        // The context need not be an activity, and starting an activity from a non-activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            AppUtils.logThrowableWithTag(e, "AutoStartManager");
        }
    }
}
