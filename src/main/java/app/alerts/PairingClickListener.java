/*
 * Maps a kind code to one of five PairingActivity actions.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.PairingActivity;
import com.solvalor.guardian.R;

// Dispatches PairingActivity view clicks by kind.
public final class PairingClickListener implements View.OnClickListener {
    public final int kind;
    public final PairingActivity target;

    /**
     * The code is fixed here. Codes 0 to 3 select saveMe, confirmCode, newCode and the
     * user's manual add, in that order.
     */
    public PairingClickListener(PairingActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                target.saveMe();
                return;
            case 1:
                target.confirmCode();
                return;
            case 2:
                target.newCode();
                return;
            case 3:
                target.addManual(target.findViewById(R.id.paManualNameUser), target.findViewById(R.id.paManualNumberUser), true);
                return;
            // Any other code, 4 included, ends in the receiver's manual add.
            default:
                target.addManual(target.findViewById(R.id.paManualNameReceiver), target.findViewById(R.id.paManualNumberReceiver), false);
        }
    }
}
