/*
 * Runnable that invokes one static SettingsActivity method chosen by its kind code.
 * RunnableTextWatcher also uses it as the action to run on each text change.
 */
package app.alerts;

import com.solvalor.guardian.SettingsActivity;

// Runs the SettingsActivity task selected by kind.
public final class SettingsTask implements Runnable {
    /**
     * Codes 0 and 1 call the field-change handlers. Codes 2, 3 and 4 refresh contacts, status and
     * sound.
     */
    public final int kind;
    public final SettingsActivity settings;

    public SettingsTask(SettingsActivity settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsActivity.onCustomPhoneCountryChanged(settings);
                return;
            case 1:
                SettingsActivity.onSettingsFieldChanged(settings);
                return;
            case 2:
                SettingsActivity.refreshContacts(settings);
                return;
            case 3:
                SettingsActivity.refreshStatus(settings);
                return;
            case 4:
                SettingsActivity.refreshSound(settings);
                return;
            // Any code other than 0 to 4 calls refreshPairing.
            default:
                SettingsActivity.refreshPairing(settings);
        }
    }
}
