/*
 * Routes dialog button clicks that need one extra value besides the activity. The kind picks the
 * handler and fixes which types target and extra must have.
 */
package app.alerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalor.guardian.OnboardingActivity;
import com.solvalor.guardian.PairingActivity;
import com.solvalor.guardian.SettingsActivity;

// Dispatches dialog clicks that carry an extra value (an input field or a country table).
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Activity target;
    /**
     * Kinds 0 and 1 expect an EditText here, and the default kind expects a String[][]. A mismatch
     * throws ClassCastException at click time, not at construction.
     */
    public final Object extra;
    public final int kind;

    public ConfirmClickListener(Activity target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((OnboardingActivity) target).sendPairCode((EditText) extra, dialog, which);
                return;
            case 1:
                ((PairingActivity) target).newCodeDialogClick((EditText) extra, dialog, which);
                return;
            // Every kind other than 0 and 1 needs a SettingsActivity target.
            default:
                SettingsActivity.runPickCountry((SettingsActivity) target, (String[][]) extra, dialog, which);
        }
    }
}
