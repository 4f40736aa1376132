/*
 * Lets the person link their phone with others for following. It saves their own name and phone,
 * lists who follows them, whom they watch and which invites are pending, and lets them send or
 * confirm a pairing code by SMS or add a contact by hand. The stored role picks the title, which
 * of two layout sections is visible and the hint on the code field. Changes are written through
 * GuardHelper's stored preferences, and refresh then rebuilds the three lists from storage rather
 * than from what was typed.
 */
package com.solvalor.guardian;

import app.alerts.GuardHelper;
import app.alerts.LabeledText;
import app.alerts.Localizer;
import app.alerts.PhoneRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PairingActivity extends Activity {
    /**
     * Looked up once in onCreate so refresh and the click handlers can update them directly;
     * refresh dereferences them, so it cannot run before onCreate assigns them.
     */
    private TextView tvFollowers, tvWatched, tvPending, tvCode;
    private EditText edCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is set from the stored code before the layout is inflated, so translateView
        // and every later translate call use it.
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));
        setContentView(R.layout.activity_pairing);
        // Translates the inflated layout's own texts in place; the role-dependent title is set
        // afterwards and translated on its own.
        Localizer.translateView(findViewById(android.R.id.content));
        // Any stored role other than exactly "receiver", including none, gets the non-receiver
        // title and sections.
        boolean receiver = "receiver".equals(GuardHelper.getRole(this));
        setTitle(Localizer.translate(receiver ? "الربط - بتتابع مين" : "الربط - مين بيتابعك"));

        ((EditText) findViewById(R.id.paName)).setText(GuardHelper.getMyName(this));
        ((EditText) findViewById(R.id.paPhone)).setText(GuardHelper.getMyPhone(this));
        // The two fields are filled once here from storage; saveMe reads them back when its button
        // is pressed.
        findViewById(R.id.paSaveMe).setOnClickListener(v -> saveMe());

        // Exactly one of the two sections is shown by role; each manual-add handler below reads
        // its own pair of fields.
        findViewById(R.id.sectionPairUser).setVisibility(receiver ? View.GONE : View.VISIBLE);
        findViewById(R.id.sectionPairReceiver).setVisibility(receiver ? View.VISIBLE : View.GONE);

        tvFollowers = findViewById(R.id.paFollowers);
        tvWatched = findViewById(R.id.paWatched);
        tvPending = findViewById(R.id.paPending);
        tvCode = findViewById(R.id.paCode);
        edCode = findViewById(R.id.paCodeInput);
        findViewById(R.id.paConfirm).setOnClickListener(v -> confirmCode());
        findViewById(R.id.paNewCode).setOnClickListener(v -> newCode());

        // The flag picks the list: true adds to the followers list and false to the watched list,
        // as handled in addManual.
        findViewById(R.id.paAddManualUser).setOnClickListener(v -> addManual(
                findViewById(R.id.paManualNameUser),
                findViewById(R.id.paManualNumberUser), true));
        findViewById(R.id.paAddManualReceiver).setOnClickListener(v -> addManual(
                findViewById(R.id.paManualNameReceiver),
                findViewById(R.id.paManualNumberReceiver), false));
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the lists each time the screen comes back, so changes stored while it was away
        // are shown.
        refresh();
    }

    /**
     * Each list is built as one bullet line per item with a trailing newline, so an empty builder
     * means an empty list and a translated placeholder is shown instead; two watched entries give
     * two bullet lines.
     */
    private void refresh() {
        boolean receiver = "receiver".equals(GuardHelper.getRole(this));
        ArrayList<LabeledText> followers = GuardHelper.getFollowersExcludingSelf(this);
        StringBuilder followersSb = new StringBuilder();
        for (LabeledText item : followers) {
            followersSb.append("• ").append(item.displayText()).append('\n');
        }
        tvFollowers.setText(followersSb.length() == 0 ? Localizer.translate("لسه مفيش حد متابعك. لما حد يبعتلك كود وتأكده، هيظهر هنا.") : followersSb.toString());
        ArrayList<LabeledText> watched = GuardHelper.parseFollowers(GuardHelper.getWatched(this));
        StringBuilder sbW = new StringBuilder();
        for (LabeledText item : watched) {
            sbW.append("• ").append(item.displayText()).append('\n');
        }
        tvWatched.setText(sbW.length() == 0 ? Localizer.translate("لسه بتتابع حد. اعمل كود وابعتهوله.") : sbW.toString());
        ArrayList<PhoneRecord> pending = GuardHelper.getPendingInvites(this);
        StringBuilder sbP = new StringBuilder();
        for (PhoneRecord p : pending) {
            // A pending invite shows its name, or its phone when the name is empty, followed by
            // its code grouped by formatGroupedCode; confirmCode passes that same field to
            // removePendingInvite.
            sbP.append("• ").append(p.name.isEmpty() ? p.phone : p.name)
                    .append(Localizer.translate(" - الكود ")).append(GuardHelper.formatGroupedCode(p.code)).append('\n');
        }
        tvPending.setText(sbP.length() == 0 ? Localizer.translate("مفيش طلبات مستنية.") : sbP.toString());
        // The hint is only replaced for the non-receiver role; for receivers the layout's own hint
        // stays.
        if (!receiver) {
            edCode.setHint(Localizer.translate("الكود اللي وصل من اللي عايز يتابعك"));
        }
    }

    public void saveMe() {
        EditText nm = findViewById(R.id.paName);
        EditText ph = findViewById(R.id.paPhone);
        String name = nm.getText().toString().trim();
        String phone = ph.getText().toString().trim();
        // The name only has to be non-blank after trim; the phone is refused when
        // GuardHelper.digitsOnly gives an empty string.
        if (name.isEmpty() || GuardHelper.digitsOnly(phone).isEmpty()) {
            Toast.makeText(this, Localizer.translate("اكتب اسمك ورقمك"), Toast.LENGTH_SHORT).show();
            return;
        }
        GuardHelper.setMyName(this, name);
        // The trimmed input is what gets validated, but the formatPhone result is what gets
        // stored.
        GuardHelper.setMyPhone(this, GuardHelper.formatPhone(phone));
        Toast.makeText(this, Localizer.translate("اتحفظت بياناتك"), Toast.LENGTH_SHORT).show();
    }

    public void newCode() {
        // The code message carries the sender's own name and phone, so a saved profile is required
        // first.
        if (!GuardHelper.hasProfile(this)) {
            Toast.makeText(this, Localizer.translate("اكتب اسمك ورقمك الأول فوق"), Toast.LENGTH_LONG).show();
            return;
        }
        final EditText edNum = new EditText(this);
        edNum.setInputType(InputType.TYPE_CLASS_PHONE);
        edNum.setHint(Localizer.translate("رقم اللي عايز تتابعه"));
        ArrayList<LabeledText> watched = GuardHelper.parseFollowers(GuardHelper.getWatched(this));
        // Prefills the number from the first watched entry's subtitle; with nobody watched the
        // field starts empty.
        if (!watched.isEmpty()) {
            edNum.setText(watched.get(0).subtitle);
        }
        new AlertDialog.Builder(this)
                .setTitle(Localizer.translate("كود ربط"))
                .setMessage(Localizer.translate("هنبعت كود ٦ أرقام في رسالة للرقم ده. صاحبه يفتح التطبيق ويكتب الكود، وبكده تتربطوا."))
                .setView(edNum)
                .setPositiveButton(Localizer.translate("ابعت الكود"), (d, w) -> newCodeDialogClick(edNum, d, w))
                .setNegativeButton(Localizer.translate("إلغاء"), null)
                .show();
    }

    public void newCodeDialogClick(EditText edNum, DialogInterface d, int w) {
        String target = edNum.getText().toString().trim();
        if (GuardHelper.digitsOnly(target).isEmpty()) {
            Toast.makeText(this, Localizer.translate("اكتب رقم صحيح"), Toast.LENGTH_SHORT).show();
            return;
        }
        // generateUniqueCode is given the existing outgoing codes, and the new code is saved with its
        // target before the SMS is attempted, so it is recorded whether or not sending works.
        String code = GuardHelper.generateUniqueCode(GuardHelper.getOutgoingCodes(this));
        GuardHelper.saveOutgoingCode(this, code, target);
        String msg = GuardHelper.buildPairingMessage("#HARIS-PAIR#", code, GuardHelper.getMyName(this), GuardHelper.getMyPhone(this),
                Localizer.translate("طلب متابعة من تطبيق الحارس. افتح التطبيق واكتب الكود ده."));
        // The send result only changes the log text and what showCode displays; the saved code is
        // kept on failure.
        boolean sent = GuardHelper.sendSms(this, target, msg);
        GuardHelper.logEvent(this, Localizer.translate("كود ربط ") + code + Localizer.translate(sent ? " اتبعت لـ" : " - فشل الإرسال لـ") + target);
        showCode(code, target, sent);
    }

    public void confirmCode() {
        String typed = edCode.getText().toString();
        // The typed text is passed untrimmed; the returned record's active flag says whether a
        // matching request exists on this phone.
        PhoneRecord rec = GuardHelper.findInvite(this, typed);
        if (!rec.active) {
            new AlertDialog.Builder(this)
                    .setTitle(Localizer.translate("الكود مش معروف"))
                    .setMessage(Localizer.translate("مفيش طلب متابعة بالكود ده على التليفون. لازم تكون وصلت رسالة من اللي عايز يتابعك، ")
                            + Localizer.translate("وبعدها اكتب الكود اللي فيها."))
                    .setPositiveButton(Localizer.translate("تمام"), null).show();
            return;
        }
        // Stores the requester via upsertFollower, then drops the pending invite keyed by the
        // record's code, which also goes back in the link message.
        GuardHelper.saveFollowers(this, GuardHelper.upsertFollower(
                GuardHelper.prefs(this).getString("followers", ""), rec.name, rec.phone));
        GuardHelper.removePendingInvite(this, rec.code);
        String msg = GuardHelper.buildPairingMessage("#HARIS-LINK#", rec.code, GuardHelper.getMyName(this), GuardHelper.getMyPhone(this),
                Localizer.translate("تم الربط في تطبيق الحارس. بقيت في لستة المتابَعين."));
        // The confirmation SMS is addressed to the record's phone.
        boolean sent = GuardHelper.sendSms(this, rec.phone, msg);
        // Falls back to the phone when the record's name is empty, the same rule refresh uses for
        // pending invites.
        GuardHelper.logEvent(this, Localizer.translate("اتربط مع ") + (rec.name.isEmpty() ? rec.phone : rec.name) +
                Localizer.translate(sent ? " واتبعت تأكيد" : " - التأكيد مابعتش"));
        // Clearing the input and refreshing show the new follower and the shorter pending list.
        edCode.setText("");
        refresh();
        Toast.makeText(this, Localizer.translate("تم الربط مع ") + (rec.name.isEmpty() ? rec.phone : rec.name), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the number must contain a digit; the name may be empty. Followers are stored through
     * saveFollowers, while watched entries are written straight to the "watched" preference, with
     * an empty string stored if upsertFollower returns null.
     */
    public void addManual(EditText nm, EditText ph, boolean followers) {
        String name = nm.getText().toString().trim();
        String phone = ph.getText().toString().trim();
        if (GuardHelper.digitsOnly(phone).isEmpty()) {
            Toast.makeText(this, Localizer.translate("اكتب رقم صحيح"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (followers) {
            GuardHelper.saveFollowers(this, GuardHelper.upsertFollower(
                    GuardHelper.prefs(this).getString("followers", ""), name, phone));
        } else {
            String wv = GuardHelper.upsertFollower(GuardHelper.getWatched(this), name, phone);
            GuardHelper.prefs(this).edit().putString("watched", wv == null ? "" : wv).apply();
        }
        nm.setText("");
        ph.setText("");
        // The log entry uses the phone when no name was given.
        GuardHelper.logEvent(this, Localizer.translate("إضافة يدوية: ") + (name.isEmpty() ? phone : name));
        refresh();
        Toast.makeText(this, Localizer.translate("اتضاف"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the code both in the on-screen text, which stays after the dialog closes, and in a
     * dialog; when sending failed, both ask the user to read the code out to the other person
     * instead.
     */
    private void showCode(String code, String target, boolean sent) {
        tvCode.setText(Localizer.translate("كود الربط: ") + GuardHelper.formatGroupedCode(code) + "\n"
                + (sent ? Localizer.translate("اتبعت لـ ") + target
                : Localizer.translate("الرسالة مابعتتش - اقرا الكود لصاحبه")) + Localizer.translate("\nمستني تأكيد منه."));
        new AlertDialog.Builder(this).setTitle(Localizer.translate("كود الربط"))
                .setMessage(GuardHelper.formatGroupedCode(code) + "\n\n"
                        + (sent ? Localizer.translate("اتبعت في رسالة لـ ") + target + ". " : Localizer.translate("الرسالة مابعتتش. "))
                        + Localizer.translate("لو مش وصل، اقرا الكود لصاحبه وهو يكتبه في تطبيقه."))
                .setPositiveButton(Localizer.translate("تمام"), null).show();
    }

}
