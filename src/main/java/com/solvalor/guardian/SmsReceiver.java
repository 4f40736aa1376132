/*
 * Takes incoming SMS broadcasts, joins their parts into one sender and body, and passes them to
 * handle. handle first looks for a pairing block, and otherwise parses an incident alert block on
 * a device whose stored role is receiver. Invites are checked against the real sender and kept as
 * pending entries, and link confirmations are matched against stored outgoing codes before the
 * follower is added to the watched list. Alerts are accepted only from a monitored number, are
 * deduplicated by incident id, and are then saved, logged and shown. State is shared through
 * GuardHelper and the solvalor_prefs preferences.
 */
package com.solvalor.guardian;

import app.alerts.AlertInfo;
import app.alerts.GuardHelper;
import app.alerts.LabeledText;
import app.alerts.Localizer;
import app.alerts.PhoneRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;

// Receives SMS incident alerts and pairing messages.
//
// Alert (handled only when role=receiver):
//   #HARIS#
//   INC:<incident id>
//   KIND:<kind>
//   TIME:<time>
//   MAP:<url>   (or MAP:none)
//   NAME:<follower's display name>
//   followed by free text
//
// Pairing:
//   #HARIS-PAIR#   (invite, handled when role=user)
//   #HARIS-LINK#   (link confirmation, handled when role=receiver)
//   CODE:<6 digits>
//   NAME:<display name>
//   PHONE:<sender's own phone>
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Returns true only when handlePairing reports success or a new alert from a monitored number
     * is shown; rejected, duplicate and unrecognised messages return false. A valid pairing block
     * wins over an alert block in the same body, and it is checked before any role test, leaving
     * the role checks to handlePairing.
     */
    public static boolean handle(Context ctx, String sender, String body) {
        // Keep notifications and the event log in the user's chosen language.
        Localizer.applyContextLanguage(ctx);
        // ---- parse a pairing message, if any ----
        PhoneRecord pairing = PhoneRecord.empty();

        // A null body skips both parsers, so pairing stays empty and, on a receiver, info ends up
        // invalid and false is returned.
        if (body != null) {
            // CRLF and lone CR are both turned into LF so the split below works for any
            // line-ending style; for example "a\r\nb\rc" becomes the three lines a, b and c.
            String norm = body.replace("\r\n", "\n").replace('\r', '\n');
            String[] ln = norm.split("\n");
            int idx = -1; String kind = "";
            // Only the first marker line counts, and any text before it is ignored, so the marker
            // need not be the first line.
            for (int i = 0; i < ln.length; i++) {
                String l = ln[i].trim();
                if ("#HARIS-PAIR#".equals(l)) { idx = i; kind = "pair";  break; }
                if ("#HARIS-LINK#".equals(l)) { idx = i; kind = "link";  break; }
            }
            if (idx >= 0) {
                String code = "", name = "", phone = "";
                // Tags are read until the first non-blank line that is not CODE, NAME or PHONE; a
                // repeated tag overwrites the earlier value.
                for (int i = idx + 1; i < ln.length; i++) {
                    String l = ln[i].trim();
                    if (l.startsWith("CODE:"))        { code  = l.substring(5).trim(); }
                    else if (l.startsWith("NAME:"))    { name  = l.substring(5).trim(); }
                    else if (l.startsWith("PHONE:"))   { phone = l.substring(6).trim(); }
                    else if (l.isEmpty())              { continue; }
                    else break;
                }
                // Both the code and the PHONE value go through digitsOnly: the code's result must
                // be six characters long and the phone's result non-empty. Otherwise pairing stays
                // invalid and the message falls through to the role check and alert parsing.
                if (GuardHelper.digitsOnly(code).length() == 6 && !GuardHelper.digitsOnly(phone).isEmpty())
                    pairing = new PhoneRecord(kind, GuardHelper.digitsOnly(code), name, phone, true);
            }
        }

        // ---- role-specific handling ----
        if (pairing.active)
            return handlePairing(ctx, sender, pairing);

        // Alert handling only runs when the stored role is receiver; any other role returns false
        // here.
        if (!"receiver".equals(GuardHelper.getRole(ctx)))
            return false;

        // ---- parse an alert ----
        AlertInfo info;
        if (body != null) {
            String norm = body.replace("\r\n", "\n").replace('\r', '\n');
            String[] ln = norm.split("\n");
            int idx = -1;
            for (int i = 0; i < ln.length; i++) {
                if ("#HARIS#".equals(ln[i].trim())) { idx = i; break; }
            }
            if (idx >= 0) {
                String inc = "", map = "", kind = "", time = "", name = "";
                // i is declared outside the tag loop so the free-text loop below resumes at the
                // first line that is not a tag.
                int i = idx + 1;
                for (; i < ln.length; i++) {
                    String l = ln[i].trim();
                    if (l.isEmpty())                   { continue; }
                    if (l.startsWith("INC:"))          { inc  = l.substring(4).trim(); }
                    else if (l.startsWith("KIND:"))    { kind = l.substring(5).trim(); }
                    else if (l.startsWith("TIME:"))    { time = l.substring(5).trim(); }
                    else if (l.startsWith("MAP:"))     { map  = l.substring(4).trim(); }
                    else if (l.startsWith("NAME:"))    { name = l.substring(5).trim(); }
                    else break;
                }
                // the remaining lines are the free text (not used further)
                StringBuilder text = new StringBuilder();
                for (; i < ln.length; i++) {
                    if (text.length() > 0) text.append('\n');
                    text.append(ln[i]);
                }
                // MAP:none becomes an empty URL; any other value, including an empty MAP tag, is
                // kept unchanged.
                String mapUrl = "none".equals(map) ? "" : map;
                // without an INC tag, derive an id from the message body
                String incidentId = inc.isEmpty() ? "h" + Integer.toHexString(body.hashCode()) : inc;
                // The alert counts as valid whenever the #HARIS# line exists, even if every tag is
                // missing or empty.
                info = new AlertInfo(true, incidentId, kind, time, mapUrl, name);
            } else {
                info = new AlertInfo(false, "", "", "", "", "");
            }
        } else {
            info = new AlertInfo(false, "", "", "", "", "");
        }

        // ---- not an alert: ignore ----
        if (!info.valid) return false;

        ArrayList<String> nums = GuardHelper.getMonitoredNumbers(ctx);

        // With no monitored numbers configured, the alert is both logged and reported through
        // notifyAlertRejected instead of being dropped silently.
        if (nums.isEmpty()) {
            String why = Localizer.translate("وصل إنذار من ") + sender
                         + Localizer.translate(" لكن مفيش أرقام مربوطة في الإعدادات");
            GuardHelper.logEvent(ctx, why);
            GuardHelper.notifyAlertRejected(ctx, why);
            return false;
        }

        // ---- the sender itself must be one of the monitored numbers ----
        String defCc = GuardHelper.detectCountryCode(ctx);
        // A null sender leaves this false, so the alert is rejected below; each comparison is
        // given the detected default country code.
        boolean fromAuthorisedNumber = false;
        if (sender != null) {
            for (String monitoredPhone : nums) {
                if (GuardHelper.isSamePhone(sender, monitoredPhone, defCc)) {
                    fromAuthorisedNumber = true; break;
                }
            }
        }
        if (!fromAuthorisedNumber) {
            String why = Localizer.translate("إنذار من رقم مش مربوط (") + sender
                         + Localizer.translate(") - اتجاهلت");
            GuardHelper.logEvent(ctx, why);
            GuardHelper.notifyAlertRejected(ctx, why);
            return false;
        }

        // An incident already seen is only logged, not notified again.
        if (info.incidentId != null && !info.incidentId.isEmpty()
                && GuardHelper.getSeenIncidents(ctx).contains(info.incidentId)) {
            // A repeated incident id is logged and returns false without saving the alert or
            // showing it again.
            GuardHelper.logEvent(ctx,
                Localizer.translate("نفس الحادثة وصلت تاني (")
                + info.incidentId + Localizer.translate(") - مفيش تنبيه جديد"));
            return false;
        }
        // The id is remembered before the alert is saved and shown, so a later copy takes the
        // duplicate branch above.
        GuardHelper.rememberIncident(ctx, info.incidentId);

        // Resolve a follower name: prefer the NAME tag from the alert, else
        // look the sender up in the watched list, then in the followers list.
        String followerDisplayName = info.followerName;
        if (followerDisplayName.isEmpty()) {
            for (LabeledText e : GuardHelper.parseFollowers(GuardHelper.getWatched(ctx))) {
                // These lookups pass an empty country code, unlike the authorisation check above,
                // and the first matching entry supplies the name.
                if (GuardHelper.isSamePhone(e.subtitle, sender, "")) {
                    followerDisplayName = e.title; break;
                }
            }
            if (followerDisplayName.isEmpty()) {
                for (LabeledText p : GuardHelper.getFollowersExcludingSelf(ctx)) {
                    if (GuardHelper.isSamePhone(p.subtitle, sender, "")) {
                        followerDisplayName = p.title; break;
                    }
                }
            }
        }
        // The coordinate, flag, float and long arguments are passed as zeros and false, because
        // this SMS format carries a map link but no parsed position.
        GuardHelper.saveIncomingAlert(ctx, sender, info.time, info.mapUrl, info.kind, info.incidentId,
                followerDisplayName, 0.0, 0.0, false, 0f, 0L);

        GuardHelper.logEvent(ctx,
             Localizer.translate("تنبيه حادثة من ") + sender + " - " + GuardHelper.alertKindLabel(info.kind));
        // Returning true tells the caller that a new alert was accepted and shown.
        GuardHelper.showIncomingAlert(ctx);
        return true;
    }

    // ---- Pairing ----
    public static boolean handlePairing(Context ctx, String sender, PhoneRecord rec) {
        // Invites are accepted only on the user role, and link confirmations only on the receiver
        // role; in both cases the PHONE field must match the real sender.
        String defCc    = GuardHelper.detectCountryCode(ctx);
        // Any record whose kind is not pair is handled as a link confirmation further down.
        boolean isInvite = "pair".equals(rec.kind);
        String   otherName  = rec.name;            // the NAME field
        String   code       = rec.code;            // the CODE field
        String   declaredSender = rec.phone;       // the PHONE field

        if (isInvite) {
            if (!"user".equals(GuardHelper.getRole(ctx))) {
                GuardHelper.logEvent(ctx,
                    Localizer.translate("طلب متابعة من رقم مش في وضع المستخدم (")
                    + sender + Localizer.translate(") - اتجاهلت"));
                return false;
            }
            // the declared phone must match the actual sender
            if (!GuardHelper.isSamePhone(sender, declaredSender, defCc)) {
                GuardHelper.logEvent(ctx,
                    Localizer.translate("طلب متابعة بيدعي رقم تاني (")
                    + sender + " vs " + declaredSender
                    + Localizer.translate(") - اتجاهلت"));
                return false;
            }
            // save as a pending invite (up to 5 entries)
            String codeDigits = GuardHelper.digitsOnly(code);
            StringBuilder nb = new StringBuilder();
            nb.append(codeDigits).append('|')
              .append(otherName.replace('|',' ').replace('\n',' ')).append('|')
              .append(declaredSender);
            // kept starts at 1 to count the new invite, so at most four older invites are copied
            // after it, giving at most five lines; skipped duplicates do not count, and older
            // entries past the limit are dropped.
            int kept = 1;
            for (PhoneRecord ir : GuardHelper.getPendingInvites(ctx)) {
                if (kept >= 5) break;
                // dedup: skip if same code AND same phone
                if (ir.code.equals(codeDigits) && GuardHelper.isSamePhone(ir.phone, declaredSender, ""))
                    continue;
                // same code but different phone: keep both, but log it
                if (ir.code.equals(codeDigits) && !GuardHelper.isSamePhone(ir.phone, declaredSender, ""))
                    GuardHelper.logEvent(ctx, Localizer.translate("نفس الكود وصل من رقمين مختلفين - الاتنين متسجلين"));
                nb.append('\n').append(ir.code).append('|')
                  .append(ir.name).append('|')
                  .append(ir.phone);
                kept++;
            }
            // The whole pending list is replaced in a single apply, so the new invite and the
            // surviving older ones are stored together.
            GuardHelper.prefs(ctx).edit().putString("pending_invites", nb.toString()).apply();
            // When the name field is empty, the declared PHONE value is shown in its place in both
            // the log and the notification.
            GuardHelper.logEvent(ctx, Localizer.translate("طلب متابعة من ")
                + (otherName.isEmpty() ? declaredSender : otherName)
                + Localizer.translate(" - الكود ") + code);
            GuardHelper.showPairingNotification(ctx, Localizer.translate("طلب متابعة من ")
                + (otherName.isEmpty() ? declaredSender : otherName),
                (otherName.isEmpty() ? declaredSender : otherName)
                + Localizer.translate(" عايز يتابعك. الكود: ")
                + GuardHelper.formatGroupedCode(code)
                + Localizer.translate(" - افتح التطبيق واكتبه في «التربيط»."));
            return true;
        }

        // Link confirmation: only handled on the receiver
        if (!"receiver".equals(GuardHelper.getRole(ctx))) return false;

        // Receiver side verifies the reply only if we still have that code outgoing
        String listStored = GuardHelper.prefs(ctx).getString("outgoing_codes", "");
        String expectedKey = GuardHelper.digitsOnly(code);
        String foundUserPhone = "";
        // outgoing_codes holds newline-separated code|phone lines; the first line whose first
        // field equals the code's digits gives the phone the code was sent to.
        for (String l : listStored.split("\n")) {
            String[] f = l.split("\\|");
            if (f.length >= 2 && f[0].equals(expectedKey)) { foundUserPhone = f[1]; break; }
        }
        // A code that is not in outgoing_codes is rejected, so a confirmation only succeeds for a
        // code this device issued and still holds.
        if (foundUserPhone.isEmpty()) {
            GuardHelper.logEvent(ctx,
                Localizer.translate("تأكيد ربط بكود إحنا ماعملناهوش (")
                + code + Localizer.translate(") - اتجاهلت"));
            return false;
        }
        // The stored phone and the PHONE field are both compared with the real sender, and either
        // mismatch rejects the confirmation.
        if (!GuardHelper.isSamePhone(sender, foundUserPhone, defCc)) {
            GuardHelper.logEvent(ctx,
                Localizer.translate("تأكيد ربط من رقم مش اللي بعتناله الكود (")
                + sender + Localizer.translate(") - اتجاهلت"));
            return false;
        }
        // the declared phone must match the actual sender
        if (!GuardHelper.isSamePhone(sender, declaredSender, defCc)) {
            GuardHelper.logEvent(ctx,
                Localizer.translate("تأكيد ربط بيدعي رقم تاني (")
                + sender + " vs " + declaredSender
                + Localizer.translate(") - اتجاهلت"));
            return false;
        }
        // accept
        String watched = GuardHelper.upsertFollower(GuardHelper.getWatched(ctx),
                otherName, declaredSender);
        // A null result from upsertFollower is stored as an empty watched list.
        GuardHelper.prefs(ctx).edit().putString("watched", watched == null ? "" : watched).apply();
        // Remove used code key from outgoing
        String used = GuardHelper.digitsOnly(code);
        StringBuilder kept = new StringBuilder();
        String stored = GuardHelper.prefs(ctx).getString("outgoing_codes", "");
        for (String l : stored.split("\n")) {
            if (l.trim().isEmpty() || l.startsWith(used + "|")) continue;
            if (kept.length() > 0) kept.append('\n');
            kept.append(l);
        }
        GuardHelper.prefs(ctx).edit().putString("outgoing_codes", kept.toString()).apply();
        GuardHelper.logEvent(ctx, Localizer.translate("تم الربط مع ")
            + (otherName.isEmpty() ? declaredSender : otherName));
        // The notification title names the new follower, and the body repeats that name together
        // with the declared phone.
        GuardHelper.showPairingNotification(ctx, Localizer.translate("تم الربط مع ")
            + (otherName.isEmpty() ? declaredSender : otherName),
            Localizer.translate("بقى في لستة المتابَعين عندك: ")
            + (otherName.isEmpty() ? declaredSender : otherName)
            + " - " + declaredSender);
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent returns before anything else runs.
        if (intent == null) return;
        // Re-apply the user's chosen language like every other background path.
        Localizer.applyContextLanguage(context);
        // Any other broadcast action returns here, after the language has already been applied.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        String sender;
        String body;
        try {
            // A long SMS arrives as several parts; their bodies are joined in order into one body,
            // and the first non-null originating address becomes the sender.
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (msgs == null || msgs.length == 0) return;
            StringBuilder text = new StringBuilder();
            sender = "";
            for (SmsMessage m : msgs) {
                if (m == null) continue;
                if (sender.isEmpty() && m.getOriginatingAddress() != null)
                    sender = m.getOriginatingAddress();
                String mb = m.getMessageBody();
                if (mb != null) text.append(mb);
            }
            body = text.toString();
        } catch (Exception e) {
            // Any exception while reading the message parts is logged with its text, and the
            // message is dropped.
            GuardHelper.logEvent(context,
                Localizer.translate("مقدرتش أقرا الرسالة الواردة: ") + e);
            return;
        }
        // The boolean result of handle is not used here.
        handle(context, sender, body);
    }
}
