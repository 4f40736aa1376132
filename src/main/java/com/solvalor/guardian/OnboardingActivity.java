/*
 * Runs a six-panel first-run setup: language, name and phone, role, phone numbers, pairing, and
 * subscription. The index `step` picks which panel in stepViews is visible. advance() checks and
 * saves the current panel's input through GuardHelper before moving on. render() then refills the
 * panel from the saved values, so going back shows what was stored. The chosen role changes which
 * key step 3 saves under and which pairing controls step 4 shows. Passing the last panel sets the
 * "onboarded" flag and opens MainActivity.
 */
package com.solvalor.guardian;

import app.alerts.GuardHelper;
import app.alerts.LabeledText;
import app.alerts.Localizer;
import app.alerts.PhoneRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends Activity {

    /**
     * Must equal the length of stepViews, because render indexes it from 0 to STEPS-1. The
     * trailing list counts from 1, but `step` is zero-based: index 0 is language and index 5 is
     * subscription.
     */
    private static final int STEPS = 6; // 1 language, 2 profile, 3 role, 4 numbers, 5 pairing, 6 subscription

    /**
     * Starts at 0 on every creation, including recreate() after a language change, so the user
     * lands back on the language panel.
     */
    private int step = 0;
    private View[] stepViews;
    private TextView stepLabel, title, hint, numbersCount;
    private EditText numbers, pairCode, licCode;
    private TextView pairStatus, licStatus;
    private Button next, back, pairMake, pairConfirm;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));

        setContentView(R.layout.activity_onboarding);
        Localizer.translateView(findViewById(android.R.id.content));
        setTitle(Localizer.translate("الإعداد الأول"));

        // Array order is step order; render shows stepViews[step] and hides all the others.
        stepViews = new View[]{
                findViewById(R.id.obStep1),
                findViewById(R.id.obStep2),
                findViewById(R.id.obStep3),
                findViewById(R.id.obStep4),
                findViewById(R.id.obStep5),
                findViewById(R.id.obStep6)
        };
        stepLabel = findViewById(R.id.obStepLabel);
        title = findViewById(R.id.obTitle);
        hint = findViewById(R.id.obHint);
        numbersCount = findViewById(R.id.obNumbersCount);
        numbers = findViewById(R.id.obNumbers);
        pairCode = findViewById(R.id.obPairCode);
        licCode = findViewById(R.id.obLic);
        pairStatus = findViewById(R.id.obPairStatus);
        licStatus = findViewById(R.id.obLicStatus);
        next = findViewById(R.id.obNext);
        back = findViewById(R.id.obBack);
        pairMake = findViewById(R.id.obPairMake);
        pairConfirm = findViewById(R.id.obPairConfirm);

        findViewById(R.id.obLangAr).setOnClickListener(this::chooseArabic);
        findViewById(R.id.obLangEn).setOnClickListener(this::chooseEnglish);

        findViewById(R.id.obRoleUser).setOnClickListener(this::chooseUserRole);
        findViewById(R.id.obRoleReceiver).setOnClickListener(this::chooseReceiverRole);

        pairConfirm.setOnClickListener(this::handleConfirmCode);
        pairMake.setOnClickListener(this::handleMakeCode);
        findViewById(R.id.obLicActivate).setOnClickListener(this::handleActivate);
        findViewById(R.id.obLicShot).setOnClickListener(this::handleLicenseShot);
        findViewById(R.id.obLicSend).setOnClickListener(this::handleSendLicense);
        findViewById(R.id.obCopyWallet).setOnClickListener(this::handleCopyWallet);
        next.setOnClickListener(this::handleNext);
        back.setOnClickListener(this::handleBack);

        // Default to Arabic when no language is stored yet
        if (GuardHelper.getLanguage(this).isEmpty()) {
            GuardHelper.setLanguage(this, "ar");
        }
        render();
    }

    public void chooseArabic(View v)  { chooseLanguage("ar"); }
    public void chooseEnglish(View v) { chooseLanguage("en"); }

    /**
     * recreate() rebuilds the activity so the layout is inflated and translated again in the new
     * language; `step` resets to 0.
     */
    private void chooseLanguage(String code) {
        GuardHelper.setLanguage(this, code);
        Localizer.setLanguage(code);
        recreate();
    }

    public void chooseUserRole(View v) { chooseRole("user"); }
    public void chooseReceiverRole(View v) { chooseRole("receiver"); }

    private void chooseRole(String role) {
        // A null role is stored as an empty string, which step 2 in advance() rejects. render()
        // then restyles the role buttons to show the choice.
        GuardHelper.prefs(this).edit().putString("role", role == null ? "" : role).apply();
        render();
    }

    public void handleConfirmCode(View v) { confirmCode(); }
    public void handleMakeCode(View v)    { makeCode(); }
    public void handleActivate(View v)    { activate(); }
    public void handleLicenseShot(View v) { GuardHelper.pickImage(this); }
    public void handleSendLicense(View v) {
        GuardHelper.uploadPickedImage(this, findViewById(R.id.obShotStatus),
                findViewById(R.id.obLicSend), findViewById(R.id.obLicThumb));
    }
    public void handleCopyWallet(View v)  { GuardHelper.copyWallet(this, findViewById(R.id.obShotStatus)); }
    public void handleNext(View v)        { advance(); }
    /**
     * Going back never saves the current panel's input and never lets `step` drop below 0.
     */
    public void handleBack(View v)        { if (step > 0) { step--; render(); } }

    // ---- Actions ----

    private void advance() {
        if (step == 0 && GuardHelper.getLanguage(this).isEmpty()) {
            toast(Localizer.translate("اختار اللغة")); return;
        }
        if (step == 1) {
            String name = ((EditText) findViewById(R.id.obName)).getText().toString().trim();
            String phone = ((EditText) findViewById(R.id.obPhone)).getText().toString().trim();
            if (name.isEmpty()) { toast(Localizer.translate("اكتب اسمك الأول")); return; }
            // The phone is rejected when it contains no digits at all. Only the normalized form is
            // stored, while the name is stored trimmed.
            if (GuardHelper.digitsOnly(phone).isEmpty()) { toast(Localizer.translate("اكتب رقم تليفونك")); return; }
            GuardHelper.setMyName(this, name);
            GuardHelper.setMyPhone(this, GuardHelper.formatPhone(phone));
        }
        if (step == 2 && "".equals(GuardHelper.getRole(this))) {
            toast(Localizer.translate("اختار دورك")); return;
        }
        if (step == 3) {
            // المستقبل بيحفظ الأرقام اللي بيتابعها، والمستخدم بيحفظ أرقام الطوارئ.
            ArrayList<String> list = GuardHelper.parsePhoneList(numbers.getText().toString());
            if (list.isEmpty()) { toast(Localizer.translate("حط رقم واحد على الأقل")); return; }
            if ("receiver".equals(GuardHelper.getRole(this))) {
                GuardHelper.prefs(this).edit().putString("monitored", join(list)).apply();
            } else {
                GuardHelper.prefs(this).edit().putString("emergency_list", join(list)).apply();
            }
        }
        // خطوة الربط والاشتراك بينتقلوا بدون شرط.

        if (step == STEPS - 1) {
            // The flag is written through the application context into the "solvalor_prefs" file
            // with apply(), before MainActivity starts.
            GuardHelper.prefs(this).edit().putBoolean("onboarded", true).apply();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            step++;
            render();
        }
    }

    /**
     * The newline goes only between items, so ["a","b","c"] gives "a\nb\nc", one item gives
     * itself, and an empty list gives "".
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * The progress bar and label are one-based: at step 3 the bar is set to 4 and the label reads
     * 4 of 6. On the last step the Next button shows its finishing text.
     */
    private void render() {
        for (int i = 0; i < STEPS; i++) {
            stepViews[i].setVisibility(i == step ? View.VISIBLE : View.GONE);
        }
        ((ProgressBar) findViewById(R.id.obProgress)).setProgress(step + 1);
        stepLabel.setText(Localizer.formatTranslated("خطوة %1$d من %2$d", step + 1, STEPS));
        back.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        next.setText(Localizer.translate(step == STEPS - 1 ? "ابدأ الاستخدام" : "التالي"));
        boolean isReceiver = "receiver".equals(GuardHelper.getRole(this));

        // The default branch handles the subscription panel at step 5.
        switch (step) {
            case 0:
                title.setText(Localizer.translate("اختر اللغة"));
                hint.setText(Localizer.translate("تقدر تغيرها بعدين من الإعدادات."));
                renderLanguageChoice();
                break;
            case 1:
                title.setText(Localizer.translate("اسمك ورقمك"));
                hint.setText(Localizer.translate("بيظهروا للطرف التاني في التربيط وفي رسالة الإنذار."));
                ((EditText) findViewById(R.id.obName)).setText(GuardHelper.getMyName(this));
                ((EditText) findViewById(R.id.obPhone)).setText(GuardHelper.getMyPhone(this));
                break;
            case 2:
                title.setText(Localizer.translate("إنت مين في التطبيق؟"));
                hint.setText(Localizer.translate("اختار مرة واحدة، وتقدر تغيرها بعدين."));
                renderRoleChoice();
                break;
            case 3:
                title.setText(isReceiver ? Localizer.translate("مين اللي بتتابعه؟") : Localizer.translate("أرقام الطوارئ"));
                hint.setText(isReceiver
                        ? Localizer.translate("حط رقم أبوك أو اللي بتتابعه.")
                        : Localizer.translate("الأرقام اللي هيوصلها الإنذار."));
                // Receivers read the same "monitored" key that advance() writes; users get their
                // list through GuardHelper.getEmergencyList.
                numbers.setText(isReceiver
                        ? GuardHelper.prefs(this).getString("monitored", "")
                        : GuardHelper.getEmergencyList(this));
                // In this class the count is refreshed only here, so it reflects the text at
                // render time, not while the user types.
                updateNumbersCount();
                break;
            case 4:
                title.setText(Localizer.translate("التربيط بين الجهازين"));
                hint.setText(isReceiver
                        ? Localizer.translate("اعمل كود وابعته للي بتتابعه.")
                        : Localizer.translate("لو حد طلب يتابعك، اكتب الكود اللي وصلك."));
                // Receivers only create codes, so they see just the make-code button; users see
                // the code field and the confirm button.
                pairConfirm.setVisibility(isReceiver ? View.GONE : View.VISIBLE);
                pairCode.setVisibility(isReceiver ? View.GONE : View.VISIBLE);
                pairMake.setVisibility(isReceiver ? View.VISIBLE : View.GONE);
                pairStatus.setText(Localizer.translate("تقدر تعملها بعدين من الإعدادات."));
                break;
            default:
                title.setText(Localizer.translate("الاشتراك"));
                hint.setText(Localizer.translate("اختياري. إنذار الحادث شغال مجانًا على أي حال."));
                // The license, price, wallet and renewal texts come from GuardHelper and are
                // refreshed each time this panel is drawn.
                licStatus.setText(GuardHelper.getLicenseStatus(this));
                ((TextView) findViewById(R.id.obPrice)).setText(GuardHelper.getPayDescription(this));
                ((TextView) findViewById(R.id.obWallet)).setText(GuardHelper.getFormattedWallet(this));
                ((TextView) findViewById(R.id.obRenew)).setText(GuardHelper.getLicenseUntilText(this));
                break;
        }
        // This runs over the whole window after the switch, so the views filled in the cases above
        // are also passed through translateView.
        Localizer.translateView(getWindow().getDecorView());
    }

    private void renderLanguageChoice() {
        String current = GuardHelper.getLanguageCode(this);
        // Any code other than "en", including an empty one, highlights the Arabic button.
        boolean arActive = !"en".equals(current);
        styleChoice(findViewById(R.id.obLangAr), arActive, Localizer.translate("العربية"));
        styleChoice(findViewById(R.id.obLangEn), !arActive, Localizer.translate("English"));
    }

    private void renderRoleChoice() {
        // When the stored role is neither value, both buttons stay unhighlighted and the status
        // shows the not-chosen text in the second colour.
        boolean isUser = "user".equals(GuardHelper.getRole(this));
        boolean isReceiver = "receiver".equals(GuardHelper.getRole(this));
        styleChoice(findViewById(R.id.obRoleUser), isUser, Localizer.translate("أنا المستخدم"));
        styleChoice(findViewById(R.id.obRoleReceiver), isReceiver, Localizer.translate("أنا المستقبل"));
        TextView status = findViewById(R.id.obRoleStatus);
        if (isUser) {
            status.setText(Localizer.translate("اتختار: ") + Localizer.translate("أنا المستخدم") + " ✓");
            status.setTextColor(0xFF1B7F3B);
        } else if (isReceiver) {
            status.setText(Localizer.translate("اتختار: ") + Localizer.translate("أنا المستقبل") + " ✓");
            status.setTextColor(0xFF1B7F3B);
        } else {
            status.setText(Localizer.translate("لسه مختارش."));
            status.setTextColor(0xFF6B7280);
        }
    }

    /**
     * An active choice gets the primary background, white text, bold type and a trailing check
     * mark; an inactive one gets the secondary style and plain label.
     */
    private void styleChoice(Button b, boolean active, String label) {
        b.setBackgroundResource(active ? R.drawable.bg_btn_primary : R.drawable.bg_btn_secondary);
        b.setTextColor(active ? 0xFFFFFFFF : 0xFF123A6B);
        b.setText(active ? label + " ✓" : label);
        b.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void updateNumbersCount() {
        int n = GuardHelper.parsePhoneList(numbers.getText().toString()).size();
        numbersCount.setText(n == 0 ? Localizer.translate("لسه مفيش أرقام.") : Localizer.formatTranslated("%1$d رقم", n));
    }

    /**
     * The typed code is passed unchanged to findInvite. A record whose `active` is false counts
     * as an unknown code, and nothing is saved or sent.
     */
    private void confirmCode() {
        String code = pairCode.getText().toString();
        PhoneRecord f = GuardHelper.findInvite(this, code);
        if (!f.active) { toast(Localizer.translate("الكود مش معروف")); return; }
        // The follower is upserted into the "followers" text, the pending invite keyed by the
        // record's code is removed, and a confirmation SMS goes to the record's phone.
        GuardHelper.saveFollowers(this, GuardHelper.upsertFollower(
                GuardHelper.prefs(this).getString("followers", ""), f.name, f.phone));
        GuardHelper.removePendingInvite(this, f.code);
        String confirmation = GuardHelper.buildPairingMessage("#HARIS-LINK#", f.code,
                GuardHelper.getMyName(this), GuardHelper.getMyPhone(this),
                Localizer.translate("تم الربط في تطبيق الحارس. بقيت في لستة المتابَعين."));
        GuardHelper.sendSms(this, f.phone, confirmation);
        pairCode.setText("");
        // The status shows the record's name, or its phone when the name is empty.
        pairStatus.setText(Localizer.formatTranslated("تم الربط مع %1$s", f.name.isEmpty() ? f.phone : f.name));
        Localizer.translateView(getWindow().getDecorView());
    }

    private void makeCode() {
        // A profile is required because the SMS built below carries the user's name and phone.
        if (!GuardHelper.hasProfile(this)) { toast(Localizer.translate("اكتب اسمك ورقمك")); return; }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(Localizer.translate("رقم اللي عايز تتابعه"));
        ArrayList<LabeledText> list = GuardHelper.parseFollowers(GuardHelper.getWatched(this));
        // The dialog is prefilled with the subtitle of the first watched entry, if there is one.
        if (!list.isEmpty()) input.setText(list.get(0).subtitle);
        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate("كود ربط"))
                .setView(input)
                .setPositiveButton(Localizer.translate("ابعت الكود"), (dialog, which) -> sendPairCode(input, dialog, which))
                .setNegativeButton(Localizer.translate("إلغاء"), null)
                .show();
    }

    public void sendPairCode(EditText input, DialogInterface dialog, int which) {
                    String phone = input.getText().toString().trim();
                    if (GuardHelper.digitsOnly(phone).isEmpty()) { toast(Localizer.translate("اكتب رقم صحيح")); return; }
                    // The existing outgoing codes are passed to generateUniqueCode. The new code is
                    // saved against the phone before the SMS is sent, so it is stored even when
                    // sending fails.
                    String code = GuardHelper.generateUniqueCode(GuardHelper.getOutgoingCodes(this));
                    GuardHelper.saveOutgoingCode(this, code, phone);
                    String body = GuardHelper.buildPairingMessage("#HARIS-PAIR#", code, GuardHelper.getMyName(this), GuardHelper.getMyPhone(this),
                            Localizer.translate("طلب متابعة من تطبيق الحارس. افتح التطبيق واكتب الكود ده."));
                    GuardHelper.sendSms(this, phone, body);
                    // The status shows the code in grouped form, so the receiver can read it out
                    // or check it.
                    pairStatus.setText(Localizer.formatTranslated("كود الربط: %1$s", GuardHelper.formatGroupedCode(code)));
                    Localizer.translateView(getWindow().getDecorView());
    }

    private void activate() {
        // The toast shows whatever message activateCode returns, whether it succeeded or not;
        // the status line is then read again from GuardHelper.
        toast(GuardHelper.activateCode(this, licCode.getText().toString()).message);
        licStatus.setText(GuardHelper.getLicenseStatus(this));
        Localizer.translateView(getWindow().getDecorView());
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, together with the thumbnail, send button and status views, to
        // GuardHelper, which handles the image picked after pickImage.
        GuardHelper.onImagePicked(this, requestCode, resultCode, data,
                findViewById(R.id.obLicThumb), findViewById(R.id.obLicSend), findViewById(R.id.obShotStatus));
    }
}
