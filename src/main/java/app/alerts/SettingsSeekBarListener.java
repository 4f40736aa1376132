/*
 * Passes each seek bar progress value straight to SettingsActivity.updateSens.
 */
package app.alerts;

import android.widget.SeekBar;

import com.solvalor.guardian.SettingsActivity;

public final class SettingsSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final SettingsActivity target;

    public SettingsSeekBarListener(SettingsActivity target) {
        this.target = target;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for programmatic setProgress calls alike, since fromUser is not
        // checked. Touch start and stop do nothing.
        target.updateSens(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
