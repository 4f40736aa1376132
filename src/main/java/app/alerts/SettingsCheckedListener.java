/*
 * Forwards radio group selection changes, with the group and the new checked id, to one of two
 * SettingsActivity handlers picked by kind.
 */
package app.alerts;

import android.widget.RadioGroup;

import com.solvalor.guardian.SettingsActivity;

public final class SettingsCheckedListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final SettingsActivity target;

    public SettingsCheckedListener(SettingsActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Kind 0 goes to onAutoUploadChanged and every other kind to
        // onSensitivityModeChanged. checkedId is -1 when the selection is cleared.
        switch (kind) {
            case 0:
                SettingsActivity.onAutoUploadChanged(target, group, checkedId);
                return;
            default:
                SettingsActivity.onSensitivityModeChanged(target, group, checkedId);
        }
    }
}
