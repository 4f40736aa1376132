/*
 * Serves as the single click listener type for OnboardingActivity. The kind code given at
 * construction picks which of twelve OnboardingActivity handlers each click calls, passing the
 * clicked view along.
 */
package app.alerts;

import android.view.View;

import com.solvalor.guardian.OnboardingActivity;

// Dispatches OnboardingActivity view clicks by kind.
public final class OnboardingClickListener implements View.OnClickListener {
    /**
     * Codes 0 to 10 map to distinct handlers in switch order. For example, 7 calls handleLicenseShot
     * and 10 calls handleNext.
     */
    public final int kind;
    public final OnboardingActivity target;

    public OnboardingClickListener(OnboardingActivity target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                target.chooseArabic(view);
                return;
            case 1:
                target.chooseEnglish(view);
                return;
            case 2:
                target.chooseUserRole(view);
                return;
            case 3:
                target.chooseReceiverRole(view);
                return;
            case 4:
                target.handleConfirmCode(view);
                return;
            case 5:
                target.handleMakeCode(view);
                return;
            case 6:
                target.handleActivate(view);
                return;
            case 7:
                target.handleLicenseShot(view);
                return;
            case 8:
                target.handleSendLicense(view);
                return;
            case 9:
                target.handleCopyWallet(view);
                return;
            case 10:
                target.handleNext(view);
                return;
            // Code 11 and every other unlisted value, negative ones included, go to handleBack.
            default:
                target.handleBack(view);
        }
    }
}
