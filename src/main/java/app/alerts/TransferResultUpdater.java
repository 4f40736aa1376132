/*
 * Applies an upload outcome to the screen. It sets a translated status text, re-enables the retry
 * button, tidies up on success and logs the event.
 */
package app.alerts;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class TransferResultUpdater implements Runnable {
    public final TextView statusView;
    public final boolean success;
    public final Button retryButton;
    public final ImageView preview;
    public final Activity activity;

    public TransferResultUpdater(TextView statusView, boolean success, Button retryButton, ImageView preview,
            Activity activity) {
        this.statusView = statusView;
        this.success = success;
        this.retryButton = retryButton;
        this.preview = preview;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null status view is skipped. The message is chosen by success and passed through
        // Localizer.translate.
        if (statusView != null) statusView.setText(success ? Localizer.translate("وصلت. هنفعّلك أول ما نتأكد من التحويل.") : Localizer.translate("مقدرتش أرفع الصورة. اتأكد من النت وجرب تاني."));
        // Re-enabled for both outcomes, so a failed upload can be tried again.
        if (retryButton != null) retryButton.setEnabled(true);
        if (success) {
            // On success, the shared GuardHelper.pickedImage is cleared, and the retry button and
            // preview are hidden.
            GuardHelper.pickedImage = null;
            if (retryButton != null) retryButton.setVisibility(View.GONE);
            if (preview != null) preview.setVisibility(View.GONE);
        }
        GuardHelper.logEvent(activity, Localizer.translate(success ? "اتبعت سكرين التحويل" : "فشل رفع سكرين التحويل"));
    }
}
