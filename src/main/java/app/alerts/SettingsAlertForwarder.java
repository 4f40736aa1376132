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
    public final void onAlert(String id, String name, String phone, String note, String status, String type,
            double lat, double lon, boolean withImage, float battery, long at) {
        SettingsActivity.handleAlert(id, name, phone, note, status, type, lat, lon, withImage, battery, at);
    }
}
