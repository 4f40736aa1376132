/*
 * Single click listener type for SettingsActivity. The kind code given at construction picks one
 * of sixteen static SettingsActivity methods, and every click passes the activity and the clicked
 * view to it.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.SettingsActivity;

// Dispatches SettingsActivity view clicks by kind.
public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 14 map to handlers in switch order. For example, 2 calls onSaveClick and 9 calls
     * runCountdownPreview. The code cannot change after construction.
     */
    public final int kind;
    public final SettingsActivity target;

    public SettingsClickListener(SettingsActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click.
        switch (kind) {
            case 0:
                SettingsActivity.onQuickWatcherSelectionChanged(target, view);
                return;
            case 1:
                SettingsActivity.onEmergencyActionsExpandedChanged(target, view);
                return;
            case 2:
                SettingsActivity.onSaveClick(target, view);
                return;
            case 3:
                SettingsActivity.onMobileDataNoticeChanged(target, view);
                return;
            case 4:
                SettingsActivity.onAddContactClick(target, view);
                return;
            case 5:
                SettingsActivity.onRemoveContactClick(target, view);
                return;
            case 6:
                SettingsActivity.onTestSoundClick(target, view);
                return;
            case 7:
                SettingsActivity.onPickSoundClick(target, view);
                return;
            case 8:
                SettingsActivity.onLanguageClick(target, view);
                return;
            case 9:
                SettingsActivity.runCountdownPreview(target, view);
                return;
            case 10:
                SettingsActivity.onCountdownSecondsChanged(target, view);
                return;
            case 11:
                SettingsActivity.onPermissionsClick(target, view);
                return;
            case 12:
                SettingsActivity.onBatteryClick(target, view);
                return;
            case 13:
                SettingsActivity.onSupportClick(target, view);
                return;
            case 14:
                SettingsActivity.onBackClick(target, view);
                return;
            // Code 15 and every value outside 0 to 14, negative ones included, reach
            // pickFallTestRecipient.
            default:
                SettingsActivity.pickFallTestRecipient(target, view);
        }
    }
}
