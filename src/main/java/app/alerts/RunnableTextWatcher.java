/*
 * Adapts a SettingsTask into a TextWatcher that reruns the task on every text change.
 */
package app.alerts;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunnableTextWatcher implements TextWatcher {
    public final Runnable task;

    public RunnableTextWatcher(SettingsTask task) {
        this.task = task;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Called once per edit, such as each typed or deleted character, so the task runs that
        // often.
        task.run();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
