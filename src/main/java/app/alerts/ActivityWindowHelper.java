/*
 * Static helpers that let the countdown and incoming alert screens show over the lock screen and
 * turn the display on, using Activity methods available from API level 27.
 */
package app.alerts;

import com.solvalor.guardian.CountdownActivity;
import com.solvalor.guardian.IncomingAlertActivity;

public abstract class ActivityWindowHelper {
    public static void showWhenLocked(CountdownActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void showWhenLockedIncoming(IncomingAlertActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(CountdownActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void turnScreenOnIncoming(IncomingAlertActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
