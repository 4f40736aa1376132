/*
 * Maps a kind code to one of five static PairingActivity click handlers, each given the activity
 * and the clicked view.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.PairingActivity;

// Dispatches PairingActivity view clicks by kind.
public final class PairingClickListener implements View.OnClickListener {
    public final int kind;
    public final PairingActivity target;

    /**
     * The code is fixed here. Codes 0 to 3 select guardianRoleViewHolder, resolvePairCode,
     * onScanClick and finishSetup, in that order.
     */
    public PairingClickListener(PairingActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PairingActivity.guardianRoleViewHolder(target, view);
                return;
            case 1:
                PairingActivity.resolvePairCode(target, view);
                return;
            case 2:
                PairingActivity.onScanClick(target, view);
                return;
            case 3:
                PairingActivity.finishSetup(target, view);
                return;
            // Any other code, 4 included, ends in onCancelClick.
            default:
                PairingActivity.onCancelClick(target, view);
        }
    }
}
