/*
 * AlertListener that passes the eleven alert values on, unchanged and in order, to one of two
 * receivers chosen by kind.
 */
package app.alerts;

import com.solvalor.guardian.AlertWatchService;

public final class AlertForwarder implements AlertListener {
    public final int kind;
    /**
     * An AlertWatchService for kind 0, which goes through setHttpPorts. For any other kind it is a
     * NetworkAvailableCallback, whose service gets the alert through its own onAlert.
     */
    public final Object target;

    public AlertForwarder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAlert(String id, String name, String phone, String note, String status, String type,
            double lat, double lon, boolean withImage, float battery, long at) {
        switch (kind) {
            case 0:
                AlertWatchService.setHttpPorts((AlertWatchService) target, id, name, phone, note, status, type, lat,
                        lon, withImage, battery, at);
                return;
            default:
                ((NetworkAvailableCallback) target).service.onAlert(id, name, phone, note, status, type, lat, lon,
                        withImage, battery, at);
        }
    }
}
