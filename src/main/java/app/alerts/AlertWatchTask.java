/*
 * Runnable that starts a poll on the AlertWatchService it holds. Kind 0 calls pollCounterparty,
 * and any other kind calls pollCounterpartyStatus.
 */
package app.alerts;

import com.solvalor.guardian.AlertWatchService;

public final class AlertWatchTask implements Runnable {
    public final int kind;
    public final AlertWatchService service;

    public AlertWatchTask(AlertWatchService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AlertWatchService.pollCounterparty(service);
                return;
            default:
                AlertWatchService.pollCounterpartyStatus(service);
        }
    }
}
