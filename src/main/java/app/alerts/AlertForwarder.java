/*
 * AlertListener that passes the eleven alert values on, unchanged and in order, to one of two
 * receivers chosen by kind.
 */
package app.alerts;

import com.solvalor.guardian.AlertWatchService;

public final class AlertForwarder implements AlertListener {
    public final int kind;
    /**
     * An AlertWatchService for kind 0, which goes through handleCloudAlert. For any other kind it is a
     * NetworkAvailableCallback, whose service gets the alert through its own onAlert.
     */
    public final Object target;

    public AlertForwarder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAlert(String id, String from, String name, String alertKind, String time, String map,
            double lat, double lon, boolean approx, float acc, long fixAt) {
        switch (kind) {
            case 0:
                AlertWatchService.handleCloudAlert((AlertWatchService) target, id, from, name, alertKind, time, map, lat,
                        lon, approx, acc, fixAt);
                return;
            default:
                ((NetworkAvailableCallback) target).service.onAlert(id, from, name, alertKind, time, map, lat, lon,
                        approx, acc, fixAt);
        }
    }
}
