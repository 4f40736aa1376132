/*
 * Stateless AlertListener that passes all eleven alert values, in the same order, to the static
 * SettingsActivity.handleAlert, so no activity instance is needed.
 */
package app.alerts;

import com.solvalor.guardian.SettingsActivity;

public final class SettingsAlertForwarder implements AlertListener {
    public SettingsAlertForwarder() {
    }

    @Override
    public final void onAlert(String id, String from, String name, String kind, String time, String map,
            double lat, double lon, boolean approx, float acc, long fixAt) {
        SettingsActivity.handleAlert(id, from, name, kind, time, map, lat, lon, approx, acc, fixAt);
    }
}
