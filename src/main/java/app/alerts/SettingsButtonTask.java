/*
 * Runnable whose kind decides both the call it makes and the types that context and extra must
 * have.
 */
package app.alerts;

import android.content.ContextWrapper;
import android.widget.Button;

import com.solvalor.guardian.AlertWatchService;
import com.solvalor.guardian.SettingsActivity;

// Runs a settings button task or hands a status text to the watch service, by kind.
public final class SettingsButtonTask implements Runnable {
    public final int kind;
    /**
     * Typed as ContextWrapper because it holds a SettingsActivity for kinds 0 and 1 and an
     * AlertWatchService otherwise, and both are ContextWrapper subclasses.
     */
    public final ContextWrapper context;
    /**
     * A Button for kinds 0 and 1, and a status String for any other kind.
     */
    public final Object extra;

    public SettingsButtonTask(ContextWrapper context, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsActivity.markSending((SettingsActivity) context, (Button) extra);
                return;
            case 1:
                SettingsActivity.restoreButton((SettingsActivity) context, (Button) extra);
                return;
            default:
                AlertWatchService.handleStatus((AlertWatchService) context, (String) extra);
        }
    }
}
