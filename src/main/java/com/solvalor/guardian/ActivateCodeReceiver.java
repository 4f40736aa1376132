package com.solvalor.guardian;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.alerts.GuardHelper;
import app.alerts.StatusResult;
import app.alerts.TaskRunner;

/**
 * The "activate" action of the activation-code notification: checks the code with
 * GuardHelper.activateCode, shows the answer, and on success clears the notification through
 * TaskRunner kind 0.
 */
public class ActivateCodeReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.solvalor.guardian.action.ACTIVATE_CODE";

    @Override public void onReceive(Context c, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        StatusResult r = GuardHelper.activateCode(c, intent.getStringExtra("code"));
        GuardHelper.logEvent(c, r.message);
        Toast.makeText(c, r.message, Toast.LENGTH_LONG).show();
        if (r.ok) new Handler(Looper.getMainLooper()).post(new TaskRunner(c.getApplicationContext(), 0));
    }

    /** Removes the activation-code notification once the code is in use. */
    public static void clearActivationCode(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(2210);
    }
}
