/*
 * Click listener that sends each click to one of three CountdownActivity methods chosen by kind.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.CountdownActivity;

// Dispatches CountdownActivity view clicks by kind.
public final class CountdownClickListener implements View.OnClickListener {
    public final int kind;
    public final CountdownActivity target;

    public CountdownClickListener(CountdownActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                target.cancelNow();
                return;
            case 1:
                target.callNow();
                return;
            // Every kind other than 0 and 1, negative ones included, goes to whatsappNow.
            default:
                target.whatsappNow();
        }
    }
}
