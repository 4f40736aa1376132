/*
 * Network callback that holds the AlertWatchService and starts its polling through TaskRunner kind
 * 1.
 */
package app.alerts;

import android.net.ConnectivityManager;
import android.net.Network;

import com.solvalor.guardian.AlertWatchService;

// Polls for alerts on a background thread whenever a network becomes available.
public final class NetworkAvailableCallback extends ConnectivityManager.NetworkCallback {
    public final AlertWatchService service;

    public NetworkAvailableCallback(AlertWatchService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        // Does nothing while the static running flag is false. Otherwise, each availability event
        // starts its own new thread, so several polls can overlap.
        if (!AlertWatchService.running) return;
        new Thread(new TaskRunner(this, 1)).start();
    }
}
