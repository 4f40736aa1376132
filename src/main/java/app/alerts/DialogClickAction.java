/*
 * Wraps an Activity and a kind code as a dialog button listener. onClick either passes the dialog
 * and the pressed button index to one static MainActivity handler picked by the code, or finishes
 * the activity.
 */
package app.alerts;

import android.app.Activity;
import android.content.DialogInterface;

import com.solvalor.guardian.MainActivity;

// Dispatches dialog button clicks by kind; the default kind closes the activity.
public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Typed as Activity so that the default kind can close any activity. Kinds 0 to 4 cast it to
     * MainActivity and throw ClassCastException for any other activity.
     */
    public final Activity target;

    public DialogClickAction(Activity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity.onConfirmDialog((MainActivity) target, dialog, which);
                return;
            case 1:
                MainActivity.onSettingsDialog((MainActivity) target, dialog, which);
                return;
            case 2:
                MainActivity.onRetryDialog((MainActivity) target, dialog, which);
                return;
            case 3:
                MainActivity.onLaterDialog((MainActivity) target, dialog, which);
                return;
            case 4:
                MainActivity.onAcceptDialog((MainActivity) target, dialog, which);
                return;
            // Kinds beyond 0 to 4 ignore which button was pressed.
            default:
                target.finish();
        }
    }
}
