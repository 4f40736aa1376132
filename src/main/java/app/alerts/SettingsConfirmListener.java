/*
 * Dialog listener that carries everything SettingsActivity.onContactEdited needs for one contact
 * edit: the two input fields, the label to update, and a key and value.
 */
package app.alerts;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.solvalor.guardian.SettingsActivity;

public final class SettingsConfirmListener implements DialogInterface.OnClickListener {
    public final SettingsActivity settings;
    public final TextView label;
    /**
     * Unlike the EditText fields, whose contents are read through the handler at click time, key
     * and value are fixed strings set when the listener is built.
     */
    public final String key;
    public final String value;
    public final EditText nameInput;
    public final EditText valueInput;

    public SettingsConfirmListener(EditText nameInput, EditText valueInput, TextView label, SettingsActivity settings,
            String key, String value) {
        this.settings = settings;
        this.label = label;
        this.key = key;
        this.value = value;
        this.nameInput = nameInput;
        this.valueInput = valueInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the pressed button index are passed on unchanged, so onContactEdited
        // decides what to do based on which.
        SettingsActivity.onContactEdited(settings, label, key, value, nameInput, valueInput, dialog, which);
    }
}
