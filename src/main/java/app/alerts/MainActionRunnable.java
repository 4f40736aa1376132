/*
 * Holds a MainActivity and a kind code. On run it calls one static MainActivity method chosen by
 * that code, so one Runnable class serves several tasks.
 */
package app.alerts;

import com.solvalor.guardian.MainActivity;

// Dispatches to the MainActivity task selected by kind.
public final class MainActionRunnable implements Runnable {
    /**
     * Fixed at construction. Codes 0 and 1 both map to onPermGranted, and codes 2, 4 and 5 all map
     * to requestMissingPermissions.
     */
    public final int kind;
    public final MainActivity target;

    public MainActionRunnable(MainActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onPermGranted(target);
                return;
            case 1:
                MainActivity.onPermGranted(target);
                return;
            case 2:
                MainActivity.requestMissingPermissions(target);
                return;
            case 3:
                MainActivity.startRoleService(target);
                return;
            case 4:
                MainActivity.requestMissingPermissions(target);
                return;
            case 5:
                MainActivity.requestMissingPermissions(target);
                return;
            // Any code outside 0 to 5, negative ones included, falls through to refreshUi.
            default:
                MainActivity.refreshUi(target);
        }
    }
}
