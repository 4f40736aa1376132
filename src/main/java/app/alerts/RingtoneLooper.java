/*
 * Makes a ringtone repeat until it is stopped (API 28 and later).
 */
package app.alerts;

import android.media.Ringtone;

public final class RingtoneLooper {
    private RingtoneLooper() {}

    public static void enableLooping(Ringtone ringtone) {
        if (ringtone != null) ringtone.setLooping(true);
    }
}
