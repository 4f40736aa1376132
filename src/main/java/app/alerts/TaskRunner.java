/*
 * Runnable whose kind code selects one of three jobs and fixes what argument must be: a Context for
 * kind 0, a NetworkAvailableCallback for kind 1, and an IncomingAlertTask for any other kind.
 */
package app.alerts;

import android.content.Context;

import com.solvalor.guardian.ActivateCodeReceiver;
import com.solvalor.guardian.IncomingAlertActivity;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object argument;

    public TaskRunner(Object argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ActivateCodeReceiver.clearActivationCode((Context) argument);
                return;
            case 1:
                {
                    NetworkAvailableCallback callback = (NetworkAvailableCallback) argument;
                    try {
                        // Polls with the callback's service, using an AlertForwarder of kind 1
                        // that passes alerts back to that service's onAlert. Any exception is
                        // dropped, so a failed poll just ends.
                        GuardHelper.pollAlerts(callback.service, new AlertForwarder(callback, 1));
                    } catch (Exception ignored) {}
                    return;
                }
            default:
                {
                    // Any kind besides 0 and 1 lands here and renders the activity held by the
                    // task.
                    IncomingAlertActivity activity = ((IncomingAlertTask) argument).activity;
                    activity.renderWhere();
                    activity.render();
                }
        }
    }
}
