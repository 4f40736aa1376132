/*
 * Runnable posted by IncomingAlertActivity: kind 0 is the siren timeout, which stops the siren;
 * kind 1 is the 5-second refresh, which re-renders the screen through TaskRunner and posts itself
 * again while the screen is open.
 */
package app.alerts;

import com.solvalor.guardian.IncomingAlertActivity;

public final class IncomingAlertTask implements Runnable {
    public final IncomingAlertActivity activity;
    public final int kind;

    public IncomingAlertTask(IncomingAlertActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            activity.siren.stopAlert();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new TaskRunner(this, 2).run();
        activity.handler.postDelayed(this, 5000);
    }
}
