/*
 * Turns a MainActivity and a kind code into a view click listener. Each click calls one static
 * MainActivity method with the activity and the clicked view.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.MainActivity;

// Dispatches MainActivity view clicks by kind.
public final class MainClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 5 each pick their own handler. The code is final, so a listener keeps the same
     * action for its whole life.
     */
    public final int kind;
    public final MainActivity target;

    public MainClickListener(MainActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.buildScoreBreakdown(target, view);
                return;
            case 1:
                MainActivity.buildAutoTestProof(target, view);
                return;
            case 2:
                MainActivity.onScoreClick(target, view);
                return;
            case 3:
                MainActivity.onWarningsClick(target, view);
                return;
            case 4:
                MainActivity.onStatusClick(target, view);
                return;
            case 5:
                MainActivity.onHelpClick(target, view);
                return;
            // Any code other than 0 to 5 routes to onProofClick.
            default:
                MainActivity.onProofClick(target, view);
        }
    }
}
