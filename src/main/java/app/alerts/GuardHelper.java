/*
 * Static helpers for a personal alert app. They keep every piece of local state in one private
 * SharedPreferences file, turn phone numbers typed in local, international or Arabic-Indic digit
 * forms into comparable keys, build the alert, SOS and pairing texts, and exchange alerts, payment
 * settings and activation codes with Firestore over REST. getCloudToken supplies the bearer token.
 * uploadAlert writes one document per incident and recipient, and pollAlerts on the receiving
 * phone queries by several forms of its own number and passes each live alert to an AlertListener.
 * saveIncomingAlert must run before showIncomingAlert, because the notification reads what it
 * stored. activateCode checks base32 licence codes offline against the stored phone number and
 * extends the licence expiry.
 */
package app.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvalor.guardian.ActivateCodeReceiver;
import com.solvalor.guardian.CopyCodeReceiver;
import com.solvalor.guardian.IncomingAlertActivity;
import com.solvalor.guardian.MainActivity;
import com.solvalor.guardian.PairingActivity;
import com.solvalor.guardian.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, and the abstract modifier stops anyone from creating an instance of this
 * holder.
 */
public abstract class GuardHelper {

    /**
     * Channel id for activation-code notifications; checkActivationCode calls createCodeChannel
     * before it posts on this channel.
     */
    static final String CODE_CHANNEL = "code_in";

    /**
     * Shared between onImagePicked, which sets it, and uploadPickedImage, which reads it; it stays
     * null until an image is returned and keeps the last pick for the rest of the process.
     */
    public static Uri pickedImage;

    // ISO country, dialling code, Arabic name, English name
    public static final String[][] COUNTRIES = {{"EG", "20", "\u0645\u0635\u0631", "Egypt"},
            {"SA", "966", "\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629", "Saudi Arabia"},
            {"AE", "971", "\u0627\u0644\u0625\u0645\u0627\u0631\u0627\u062a", "United Arab Emirates"},
            {"KW", "965", "\u0627\u0644\u0643\u0648\u064a\u062a", "Kuwait"},
            {"QA", "974", "\u0642\u0637\u0631", "Qatar"},
            {"BH", "973", "\u0627\u0644\u0628\u062d\u0631\u064a\u0646", "Bahrain"},
            {"OM", "968", "\u0639\u0645\u0627\u0646", "Oman"},
            {"JO", "962", "\u0627\u0644\u0623\u0631\u062f\u0646", "Jordan"},
            {"LB", "961", "\u0644\u0628\u0646\u0627\u0646", "Lebanon"},
            {"SY", "963", "\u0633\u0648\u0631\u064a\u0627", "Syria"},
            {"IQ", "964", "\u0627\u0644\u0639\u0631\u0627\u0642", "Iraq"},
            {"PS", "970", "\u0641\u0644\u0633\u0637\u064a\u0646", "Palestine"},
            {"YE", "967", "\u0627\u0644\u064a\u0645\u0646", "Yemen"},
            {"SD", "249", "\u0627\u0644\u0633\u0648\u062f\u0627\u0646", "Sudan"},
            {"LY", "218", "\u0644\u064a\u0628\u064a\u0627", "Libya"},
            {"TN", "216", "\u062a\u0648\u0646\u0633", "Tunisia"},
            {"DZ", "213", "\u0627\u0644\u062c\u0632\u0627\u0626\u0631", "Algeria"},
            {"MA", "212", "\u0627\u0644\u0645\u063a\u0631\u0628", "Morocco"},
            {"MR", "222", "\u0645\u0648\u0631\u064a\u062a\u0627\u0646\u064a\u0627", "Mauritania"},
            {"SO", "252", "\u0627\u0644\u0635\u0648\u0645\u0627\u0644", "Somalia"},
            {"TR", "90", "\u062a\u0631\u0643\u064a\u0627", "Turkey"},
            {"US", "1", "\u0623\u0645\u0631\u064a\u0643\u0627", "United States"},
            {"CA", "1", "\u0643\u0646\u062f\u0627", "Canada"},
            {"GB", "44", "\u0628\u0631\u064a\u0637\u0627\u0646\u064a\u0627", "United Kingdom"},
            {"DE", "49", "\u0623\u0644\u0645\u0627\u0646\u064a\u0627", "Germany"},
            {"FR", "33", "\u0641\u0631\u0646\u0633\u0627", "France"},
            {"IT", "39", "\u0625\u064a\u0637\u0627\u0644\u064a\u0627", "Italy"},
            {"ES", "34", "\u0625\u0633\u0628\u0627\u0646\u064a\u0627", "Spain"},
            {"NL", "31", "\u0647\u0648\u0644\u0646\u062f\u0627", "Netherlands"},
            {"BE", "32", "\u0628\u0644\u062c\u064a\u0643\u0627", "Belgium"},
            {"SE", "46", "\u0627\u0644\u0633\u0648\u064a\u062f", "Sweden"},
            {"NO", "47", "\u0627\u0644\u0646\u0631\u0648\u064a\u062c", "Norway"},
            {"DK", "45", "\u0627\u0644\u062f\u0646\u0645\u0627\u0631\u0643", "Denmark"},
            {"CH", "41", "\u0633\u0648\u064a\u0633\u0631\u0627", "Switzerland"},
            {"AT", "43", "\u0627\u0644\u0646\u0645\u0633\u0627", "Austria"},
            {"RU", "7", "\u0631\u0648\u0633\u064a\u0627", "Russia"},
            {"UA", "380", "\u0623\u0648\u0643\u0631\u0627\u0646\u064a\u0627", "Ukraine"},
            {"IN", "91", "\u0627\u0644\u0647\u0646\u062f", "India"},
            {"PK", "92", "\u0628\u0627\u0643\u0633\u062a\u0627\u0646", "Pakistan"},
            {"BD", "880", "\u0628\u0646\u063a\u0644\u0627\u062f\u064a\u0634", "Bangladesh"},
            {"ID", "62", "\u0625\u0646\u062f\u0648\u0646\u064a\u0633\u064a\u0627", "Indonesia"},
            {"MY", "60", "\u0645\u0627\u0644\u064a\u0632\u064a\u0627", "Malaysia"},
            {"PH", "63", "\u0627\u0644\u0641\u0644\u0628\u064a\u0646", "Philippines"},
            {"CN", "86", "\u0627\u0644\u0635\u064a\u0646", "China"},
            {"JP", "81", "\u0627\u0644\u064a\u0627\u0628\u0627\u0646", "Japan"},
            {"KR", "82", "\u0643\u0648\u0631\u064a\u0627 \u0627\u0644\u062c\u0646\u0648\u0628\u064a\u0629",
            "South Korea"}, {"TH", "66", "\u062a\u0627\u064a\u0644\u0627\u0646\u062f", "Thailand"},
            {"AU", "61", "\u0623\u0633\u062a\u0631\u0627\u0644\u064a\u0627", "Australia"},
            {"NZ", "64", "\u0646\u064a\u0648\u0632\u064a\u0644\u0646\u062f\u0627", "New Zealand"},
            {"ZA", "27", "\u062c\u0646\u0648\u0628 \u0623\u0641\u0631\u064a\u0642\u064a\u0627", "South Africa"},
            {"NG", "234", "\u0646\u064a\u062c\u064a\u0631\u064a\u0627", "Nigeria"},
            {"KE", "254", "\u0643\u064a\u0646\u064a\u0627", "Kenya"},
            {"ET", "251", "\u0625\u062b\u064a\u0648\u0628\u064a\u0627", "Ethiopia"},
            {"BR", "55", "\u0627\u0644\u0628\u0631\u0627\u0632\u064a\u0644", "Brazil"},
            {"AR", "54", "\u0627\u0644\u0623\u0631\u062c\u0646\u062a\u064a\u0646", "Argentina"},
            {"MX", "52", "\u0627\u0644\u0645\u0643\u0633\u064a\u0643", "Mexico"}};

    /**
     * Name of the single preferences file behind prefs(); activateCode and checkActivationCode
     * open the same file directly (the latter through its literal name), so renaming it means
     * changing those places too.
     */
    static final String PREFS = "solvalor_prefs";
    /**
     * Default returned by getRole when no role has been stored.
     */
    static final String ROLE_NONE = "";

    /**
     * Request code passed with the image chooser; onImagePicked ignores any activity result that
     * carries a different code.
     */
    static final int REQ_PICK_IMAGE = 9911;

    /**
     * Goes through the application context, so the returned preferences object keeps no reference
     * to an Activity; MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getRole(Context c) { return prefs(c).getString("role", ROLE_NONE); }

    public static void setRunning(Context c, boolean on) {
        prefs(c).edit().putBoolean("running", on).apply();
    }

    /**
     * getWatched is parsed as "name|phone" lines (see getMonitoredNumbers), while getWatchers is
     * parsed as a plain phone list (see getAllRecipients).
     */
    public static String getWatched(Context c) { return prefs(c).getString("watched", ""); }
    public static String getWatchers(Context c) { return prefs(c).getString("watchers", ""); }
    /**
     * expMs is an absolute epoch time in milliseconds, not a duration; getCloudToken compares it
     * with the current clock.
     */
    public static void saveCloudToken(Context c, String token, long expMs) {
        prefs(c).edit().putString("cloud_token", token).putLong("cloud_token_exp", expMs).apply();
    }
    public static void setCloudRefresh(Context c, String refresh) {
        prefs(c).edit().putString("cloud_refresh", refresh == null ? "" : refresh).apply();
    }

    /**
     * The lookup has three tiers: a cached token that still has more than a minute left, then a
     * refresh through the secure-token endpoint, then a brand-new anonymous account through
     * signUp, which also replaces the stored uid. synchronized on the class makes concurrent
     * callers in this process wait for one refresh or sign-up instead of each starting their own.
     * Any HTTP failure or exception gives "", and every caller treats an empty token as "skip the
     * cloud call".
     */
    public static synchronized String getCloudToken(Context c) {
        long now = System.currentTimeMillis();
        String tok = prefs(c).getString("cloud_token", "");
        long exp = prefs(c).getLong("cloud_token_exp", 0);
        // Example: a token expiring 30 s from now fails the check (30,000 is not above 60,000) and
        // is renewed, so a returned token never has less than a minute left.
        if (!tok.isEmpty() && exp > now + 60_000) return tok;
        try {
            String apiKey = "YOUR_API_KEY";
            String refresh = prefs(c).getString("cloud_refresh", "");
            if (!refresh.isEmpty()) {
                // requestJson returns a wrapper holding "code" and "text", not the server's JSON,
                // so the body is parsed a second time from "text".
                JSONObject r = requestJson(
                        "https://securetoken.googleapis.com/v1/token?key=" + apiKey,
                        "POST", "{\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + refresh + "\"}", null);
                if (r.optInt("code") == 200) {
                    JSONObject tj = new JSONObject(r.optString("text"));
                    String idTok = tj.optString("id_token");
                    if (!idTok.isEmpty()) {
                        // expires_in comes back as a string of seconds; parseLongOr falls back to
                        // 3600. Example: "3600" gives an expiry of now + 3,600,000 ms, measured
                        // from the time taken before the request.
                        long ttlSec = parseLongOr(tj.optString("expires_in"), 3600);
                        saveCloudToken(c, idTok, now + ttlSec * 1000L);
                        // The response may carry a rotated refresh token, which replaces the
                        // stored one; optString yields "" when it is absent, which clears the
                        // stored value.
                        setCloudRefresh(c, tj.optString("refresh_token"));
                        return idTok;
                    }
                }
            }
            // Reached when there is no refresh token, or when the refresh returned no token or a
            // non-200 code; it creates a new anonymous identity.
            JSONObject resp = requestJson(
                    "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=" + apiKey,
                    "POST", "{\"returnSecureToken\":true}", null);
            if (resp.optInt("code") != 200) return "";
            JSONObject j = new JSONObject(resp.optString("text"));
            String token = j.optString("idToken");
            if (token.isEmpty()) return "";
            long ttlSec = parseLongOr(j.optString("expiresIn"), 3600);
            saveCloudToken(c, token, now + ttlSec * 1000L);
            setCloudRefresh(c, j.optString("refreshToken"));
            String uid = j.optString("localId");
            // The uid is saved separately from the token and is not read again in this file.
            prefs(c).edit().putString("cloud_uid", uid == null ? "" : uid).apply();
            return token;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The counter is keyed by the local calendar day in yyyyMMdd form: on the first read of a new
     * day the stored day is replaced and the count reset to 0, so this getter can write.
     * pollAlerts adds one after each successful query.
     */
    public static int getDailyReadCount(Context c) {
        String today = new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new java.util.Date());
        if (!today.equals(prefs(c).getString("reads_day", ""))) {
            prefs(c).edit().putString("reads_day", today).putInt("reads_count", 0).apply();
        }
        return prefs(c).getInt("reads_count", 0);
    }
    /**
     * Prepends so the newest line comes first, and keeps at most 4000 characters by dropping text
     * from the end. The cut can split the oldest remaining line.
     */
    public static void logEvent(Context c, String line) {
        String stamp = new java.text.SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new java.util.Date());
        String cur = prefs(c).getString("log", "");
        String next = stamp + "  " + line + "\n" + cur;
        // Example: if the stored log is 3990 characters and the new stamped line is 30, the
        // 4020-character result loses its last 20 characters.
        if (next.length() > 4000) next = next.substring(0, 4000);
        prefs(c).edit().putString("log", next).apply();
    }

    public static void setCloudError(Context c, String msg) {
        prefs(c).edit().putString("cloud_err", msg == null ? "" : msg).apply();
    }

    /**
     * Both conditions must hold: a code must have been stored, and the stored expiry must still be
     * in the future, so clearing either one turns the licence off.
     */
    public static boolean isLicensed(android.content.Context c) {
        if (prefs(c).getString("license_code", "").isEmpty()) return false;
        return getLicenseUntil(c) > System.currentTimeMillis();
    }
    public static long getLicenseUntil(Context c) { return prefs(c).getLong("license_until", 0L); }
    /**
     * This default is returned until fetchPaymentConfig has stored a wallet from the server.
     */
    public static String getPayWallet(Context c) { return prefs(c).getString("pay_wallet", "01000000000"); }
    /**
     * Built from localized pieces around the stored period in days (default 30) and price (default
     * 15).
     */
    public static String getPayDescription(Context c) {
        return Localizer.translate("الاشتراك ") + prefs(c).getInt("pay_period", 30) + Localizer.translate(" يوم بـ") + prefs(c).getInt("pay_price", 15) + Localizer.translate(" جنيه.");
    }
    /**
     * Only an 11-digit wallet is grouped, 3-4-4: "01234567890" becomes "012 3456 7890". Other
     * lengths come back as plain digits, and a wallet with no digits gives "".
     */
    public static String getFormattedWallet(Context c) {
        String w = digitsOnly(getPayWallet(c));
        if (w.isEmpty()) return "";
        if (w.length() == 11) return w.substring(0, 3) + " " + w.substring(3, 7) + " " + w.substring(7);
        return w;
    }
    /**
     * Reads the config/payment document. The whole update is dropped if the token is empty, the
     * response is not 200, there are no fields, or the wallet has fewer than 8 digits. Price and
     * period otherwise fall back to the stored values (15 and 30 by default) when missing,
     * unparseable or not positive. Any exception is swallowed, so a failed fetch leaves the
     * previous settings in place.
     */
    public static void fetchPaymentConfig(Context c) {
        String tok = getCloudToken(c);
        if (tok.isEmpty()) return;
        try {
            JSONObject resp = requestJson("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/config/payment", "GET", null, tok);
            if (resp.optInt("code") != 200) return;
            JSONObject f = new JSONObject(resp.optString("text")).optJSONObject("fields");
            if (f == null) return;
            String wallet = getFirestoreString(f, "wallet");
            if (digitsOnly(wallet).length() < 8) return;
            JSONObject pn = f.optJSONObject("price");
            JSONObject pd = f.optJSONObject("periodDays");
            // Firestore sends integers as strings inside integerValue, hence parseLongOr; the long
            // is then narrowed to int.
            int price = pn == null ? prefs(c).getInt("pay_price", 15) : (int) parseLongOr(pn.optString("integerValue"), prefs(c).getInt("pay_price", 15));
            int period = pd == null ? prefs(c).getInt("pay_period", 30) : (int) parseLongOr(pd.optString("integerValue"), prefs(c).getInt("pay_period", 30));
            if (price <= 0) price = prefs(c).getInt("pay_price", 15);
            if (period <= 0) period = prefs(c).getInt("pay_period", 30);
            prefs(c).edit()
                    .putString("pay_wallet", digitsOnly(wallet))
                    .putInt("pay_price", price)
                    .putInt("pay_period", period)
                    .putLong("pay_config_at", System.currentTimeMillis())
                    .apply();
            // Also persist the wallet name and carrier
            String pname = getFirestoreString(f, "walletName");
            String pcar = getFirestoreString(f, "carrier");
            prefs(c).edit()
                    .putString("pay_name", pname == null ? "" : pname)
                    .putString("pay_carrier", pcar == null ? "" : pcar)
                    .apply();
        } catch (Exception ignored) {}
    }
    /**
     * Stores the message together with the time it was recorded, so a reader can tell how fresh
     * the result is.
     */
    public static void setTestResult(Context c, String msg) {
        prefs(c).edit().putString("test_result", msg == null ? "" : msg).putLong("test_result_at", System.currentTimeMillis()).apply();
    }

    /**
     * Format is one entry per line, "name|phone", split at the first '|'. A line without '|' is
     * taken as a phone number with an empty name, and entries whose phone has no digits are
     * dropped. Example: " Mom | 0100 123 " gives name "Mom" and phone "0100 123". Null or blank
     * input gives an empty list.
     */
    public static ArrayList<LabeledText> parseFollowers(String s) {
        ArrayList<LabeledText> r = new ArrayList<>();
        if (s == null || s.trim().isEmpty()) return r;
        for (String raw : s.split("[\\r\\n]+")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            String name = ""; String phone = line;
            int i = line.indexOf('|');
            if (i >= 0) { name = line.substring(0, i).trim(); phone = line.substring(i + 1).trim(); }
            if (!digitsOnly(phone).isEmpty()) r.add(new LabeledText(name, phone));
        }
        return r;
    }

    /**
     * Copies the phone text exactly as stored, formatting included, and skips entries without
     * digits; comparison and formatting are left to callers.
     */
    public static ArrayList<String> extractPhones(ArrayList<LabeledText> in) {
        ArrayList<String> out = new ArrayList<>();
        for (LabeledText p : in) if (!digitsOnly(p.subtitle).isEmpty()) out.add(p.subtitle);
        return out;
    }

    /**
     * Example: "12-34 56" gives "123 456". Any result that is not exactly six digits is returned
     * as bare digits with no space.
     */
    public static String formatGroupedCode(String raw) {
        String d = digitsOnly(raw);
        if (d.length() != 6) return d;
        return d.substring(0, 3) + " " + d.substring(3);
    }

    /**
     * Keeps at most the last ten digits: "+20 100 123 4567" gives digits "201001234567" and then
     * "1001234567". Shorter inputs are returned whole.
     */
    public static String lastTenDigits(String raw) {
        String d = digitsOnly(raw);
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    /**
     * Removes entries that resolve to the same canonical key as this phone's own number, using the
     * detected country code on both sides. If the own number yields no key, the list comes back
     * unfiltered.
     */
    public static ArrayList<LabeledText> getFollowersExcludingSelf(Context c) {
        ArrayList<LabeledText> all = parseFollowers(prefs(c).getString("followers", ""));
        String myKey = toCanonicalPhone(getMyPhone(c), detectCountryCode(c));
        if (myKey.isEmpty()) return all;
        ArrayList<LabeledText> out = new ArrayList<>();
        for (LabeledText p : all) {
            if (!myKey.equals(toCanonicalPhone(p.subtitle, detectCountryCode(c)))) out.add(p);
        }
        return out;
    }

    public static void saveFollowers(Context c, String list) {
        prefs(c).edit().putString("followers", list == null ? "" : list).apply();
    }

    // Adds the phone to the "name|phone" list, or renames the entry that already holds it
    public static String upsertFollower(String list, String name, String phone) {
        // Matching uses isSamePhone with an empty country code, so it relies on identical digit
        // keys or on the last-nine-digit rule. A match keeps the stored phone text and replaces
        // the label only when the new name is not blank. A phone without digits returns the list
        // unchanged, or "" for null.
        ArrayList<LabeledText> entries = parseFollowers(list);
        if (digitsOnly(phone).isEmpty()) return list == null ? "" : list;
        ArrayList<LabeledText> updated = new ArrayList<>();
        boolean found = false;
        for (LabeledText p : entries) {
            // Example: "01001234567" against "+201001234567" gives keys "01001234567" and
            // "201001234567", which differ, but both end in "001234567", so the entry is treated
            // as the same person.
            if (isSamePhone(p.subtitle, phone, "")) {
                String label = name != null && !name.trim().isEmpty() ? name.trim() : p.title;
                updated.add(new LabeledText(label, p.subtitle));
                found = true;
                continue;
            }
            updated.add(p);
        }
        // A new entry goes at the end; a null name becomes an empty label when the list is written
        // out below.
        if (!found) updated.add(new LabeledText(name, phone));
        StringBuilder sb = new StringBuilder();
        for (LabeledText p : updated) {
            if (digitsOnly(p.subtitle).isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            // Replacing '|' and line breaks with spaces keeps each entry to one line with one
            // separator, so parseFollowers reads the same list back.
            sb.append(p.title == null ? "" : p.title.replace('|', ' ').replace('\n', ' ').trim());
            sb.append('|');
            sb.append(p.subtitle == null ? "" : p.subtitle.replace('|', ' ').replace('\n', ' ').trim());
        }
        return sb.toString();
    }

    /**
     * Keeps a leading '+' and the digits only, with Arabic-Indic digits converted: " +20 (100) 1٢3
     * " gives "+201001234". Input with no digits gives "".
     */
    public static String formatPhone(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty()) return "";
        String digits = digitsOnly(t);
        if (digits.isEmpty()) return "";
        return (t.startsWith("+") ? "+" : "") + digits;
    }

    /**
     * Returns "ok", "changed" or "unknown". It reads the signing certificates (signingInfo where
     * present, otherwise the older signatures array), hashes the first one with SHA-256, renders
     * it as lowercase hex and compares it with a fixed value, ignoring case. Any exception or an
     * empty signer list gives "unknown".
     */
    public static String verifyAppSignature(android.content.Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] sigs = pi.signingInfo != null
                    ? pi.signingInfo.getApkContentsSigners() : pi.signatures;
            if (sigs == null || sigs.length == 0) return "unknown";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dg = md.digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : dg) sb.append(String.format("%02x", b));
            return "b107adf6aba977cf8c9d5d81653e817fb1cd98e8139b1c09a2f0dafe3f283595".equalsIgnoreCase(sb.toString()) ? "ok" : "changed";
        } catch (Exception e) { return "unknown"; }
    }

    /**
     * Returns localized warning lines joined by newlines, or "" when nothing is found. Of the
     * three signature results, only "unknown" adds a line here.
     */
    public static String getDeviceWarnings(android.content.Context ctx) {
        StringBuilder w = new StringBuilder();
        String sig = verifyAppSignature(ctx);
        if ("unknown".equals(sig)) w.append(Localizer.translate("مش قادر أتأكد من توقيع النسخة.")).append('\n');
        String[] su = {"/system/app/Superuser.apk", "/system/xbin/su", "/system/bin/su", "/sbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        boolean root = false;
        // The loop stops at the first su path that exists; an exception while checking one path is
        // ignored and the next path is tried.
        for (String p : su) {
            try { if (new File(p).exists()) { root = true; break; } } catch (Exception ignored) {}
        }
        // The test-keys build tag counts as a root sign only when no su file was found.
        if (!root && Build.TAGS != null && Build.TAGS.contains("test-keys")) root = true;
        if (root) w.append(Localizer.translate("التليفون ده معمول له روت.")).append('\n');
        boolean dbg = false;
        try { if (android.os.Debug.isDebuggerConnected() || android.os.Debug.waitingForDebugger()) dbg = true; } catch (Exception ignored) {}
        // A debuggable build flag counts the same as an attached or awaited debugger.
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) dbg = true;
        if (dbg) w.append(Localizer.translate("في برنامج بيقرا التطبيق من جوه.")).append('\n');
        return w.toString().trim();
    }

    /**
     * Locale.US guarantees a '.' decimal separator whatever the device locale. Example: 30.0444,
     * 31.2357 gives "?q=30.044400,31.235700".
     */
    public static String buildMapsLink(double lat, double lon) {
        return String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", lat, lon);
    }

    /**
     * toE164 is empty only when raw has no digits, and then lastTenDigits is empty too, so the
     * result is in practice the toE164 key or "". uploadAlert, deleteAlert and pollAlerts all
     * depend on both phones deriving the same key.
     */
    public static String toCanonicalPhone(String raw, String countryCode) {
        String key = toE164(raw, countryCode);
        if (!key.isEmpty()) return key;
        return lastTenDigits(raw);
    }

    /**
     * HTTP error codes do not throw: the status and the body, taken from the error stream for 400
     * and above, come back as {"code", "text"}. Connection and I/O failures do throw, and callers
     * catch them. Timeouts are 6 s to connect and 12 s to read.
     */
    public static JSONObject requestJson(String url, String method, String body, String bearer) throws java.io.IOException, org.json.JSONException {
        // Setting "guardian.cloud.url" (e.g. http://127.0.0.1:8089) sends the *.googleapis.com calls to a local stand-in.
        String cloud = System.getProperty("guardian.cloud.url", "");
        if (!cloud.isEmpty()) url = url.replaceFirst("^https://([a-z]+\\.googleapis\\.com)/", cloud + "/$1/");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(12000);
        c.setRequestMethod(method);
        // Token-less calls such as sign-up and refresh send no Authorization header, only the key
        // in the URL.
        if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The connection is released even when writing the body or reading the answer fails.
        int code;
        String text = "";
        try {
            // A null body sends nothing, which the GET and DELETE callers rely on; setDoOutput is
            // only turned on when there is something to write.
            if (body != null) {
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            code = c.getResponseCode();
            // getErrorStream can return null, for example when the error has no body, and then
            // text stays "".
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
                text = new String(bo.toByteArray(), "UTF-8");
            }
        } finally {
            c.disconnect();
        }
        // Result shape read by every caller: an int "code" and a String "text", which callers
        // parse again when they need the payload.
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("text", text);
        return r;
    }

    /**
     * Wraps a value in Firestore's typed-value JSON, where null is stored as an empty string.
     */
    public static JSONObject toFirestoreString(String v) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.put("stringValue", v == null ? "" : v);
        return o;
    }

    /**
     * Firestore's REST JSON carries 64-bit integers as decimal strings, hence String.valueOf;
     * readers parse them back with parseLongOr.
     */
    public static JSONObject toFirestoreInt(long v) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.put("integerValue", String.valueOf(v));
        return o;
    }

    /**
     * Doubles are stored as JSON numbers under doubleValue; pollAlerts reads them back through
     * optString and parseDouble.
     */
    public static JSONObject toFirestoreDouble(double v) throws org.json.JSONException {
        JSONObject o = new JSONObject();
        o.put("doubleValue", v);
        return o;
    }

    /**
     * Gives "" when the field is missing or has no stringValue, so callers compare with isEmpty
     * rather than null.
     */
    public static String getFirestoreString(JSONObject fields, String name) {
        JSONObject o = fields.optJSONObject(name);
        return o == null ? "" : o.optString("stringValue");
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, empty, decimal or out-of-range input returns
     * def.
     */
    public static long parseLongOr(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * Falls back to the "emergency" key only when "emergency_list" is blank; never returns null.
     */
    public static String getEmergencyList(Context c) {
        String s = prefs(c).getString("emergency_list", "");
        if (s != null && !s.trim().isEmpty()) return s;
        String legacy = prefs(c).getString("emergency", "");
        return legacy != null ? legacy : "";
    }

    /**
     * Arabic comma, comma, semicolon, Arabic semicolon and '|' are turned into line breaks, so any
     * of them separates numbers. Each number is normalised with formatPhone, and duplicates are
     * removed by their digits, keeping the first spelling. Example: "0100-123;0100 123" gives one
     * entry, "0100123". Numbers that differ only by a country prefix remain separate entries.
     */
    public static ArrayList<String> parsePhoneList(String s) {
        ArrayList<String> out = new ArrayList<>();
        if (s == null) return out;
        s = s.replace('\u060C', '\n').replace(',', '\n').replace(';', '\n').replace('\u061B', '\n').replace('|', '\n');
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String p : s.split("[\\r\\n]+")) {
            String t = p.trim();
            if (t.isEmpty()) continue;
            String f = formatPhone(t);
            if (!f.isEmpty() && seen.add(digitsOnly(f))) out.add(f);
        }
        return out;
    }

    // Keeps the first occurrence of each number, compared by digits only
    public static ArrayList<String> mergeUniquePhones(ArrayList<String> first, ArrayList<String> second) {
        // A null list is skipped. The original spelling is kept. Duplicates are found on raw
        // digits, so "0100123" and "+20100123" are both kept.
        ArrayList<String> out = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<List<String>> sources = new ArrayList<>();
        sources.add(first);
        sources.add(second);
        for (List<String> source : sources) {
            if (source == null) continue;
            for (String p : source) {
                String d = digitsOnly(p);
                if (d.isEmpty() || !seen.add(d)) continue;
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Numbers from the "monitored" list come first, followed by the phones of the watched entries.
     */
    public static ArrayList<String> getMonitoredNumbers(Context c) {
        return mergeUniquePhones(parsePhoneList(prefs(c).getString("monitored", "")), extractPhones(parseFollowers(getWatched(c))));
    }

    /**
     * Order is emergency list, then watchers, then followers other than this phone. Since the
     * first occurrence wins, an emergency-list spelling takes priority over the same number
     * elsewhere.
     */
    public static ArrayList<String> getAllRecipients(Context c) {
        return mergeUniquePhones(mergeUniquePhones(parsePhoneList(getEmergencyList(c)), parsePhoneList(getWatchers(c))), extractPhones(getFollowersExcludingSelf(c)));
    }

    /**
     * Copies only the digits of the wallet, so spaces from getFormattedWallet never reach the
     * clipboard. status may be null; a wallet with no digits only updates the status text.
     */
    public static void copyWallet(android.app.Activity a, android.widget.TextView status) {
        String w = digitsOnly(getPayWallet(a));
        if (w.isEmpty()) {
            if (status != null) status.setText(Localizer.translate("رقم المحفظة لسه مش متظبط."));
            return;
        }
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("wallet", w));
        Toast.makeText(a, Localizer.translate("اتنسخ رقم المحفظة"), Toast.LENGTH_SHORT).show();
        if (status != null) status.setText(Localizer.translate("رقم المحفظة في الحافظة."));
    }

    /**
     * The chosen image comes back through the Activity's onActivityResult, which must pass it to
     * onImagePicked with REQ_PICK_IMAGE.
     */
    public static void pickImage(android.app.Activity a) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        a.startActivityForResult(Intent.createChooser(i, Localizer.translate("اختار صورة التحويل")), REQ_PICK_IMAGE);
    }

    /**
     * Decodes in two passes because the first pass, which reads only the bounds, uses up the
     * stream. It picks a power-of-two sample size until the long side is at most 1080, then scales
     * exactly if the decoder still returned more. Example: 4000x3000 tries sample 2 (2000) and
     * then 4 (1000), so about 1000x750 is decoded and no rescale is needed. Any failure gives
     * null.
     */
    public static Bitmap loadScaledBitmap(android.app.Activity a, Uri uri) {
        try {
            InputStream in = a.getContentResolver().openInputStream(uri);
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, bo);
            if (in != null) in.close();
            int target = 1080;
            int sample = 1;
            // If the bounds pass cannot read the image, the sizes are -1, the sample stays 1, and
            // the second decode normally returns null, which is passed on.
            int max = Math.max(bo.outWidth, bo.outHeight);
            while (max / sample > target) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            InputStream in2 = a.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in2, null, o2);
            if (in2 != null) in2.close();
            if (bmp == null) return null;
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int longSide = Math.max(w, h);
            if (longSide > target) {
                float scale = (float) target / longSide;
                // Math.max(1, …) keeps each side at least one pixel for extremely thin images. The
                // unscaled bitmap is recycled at once to free its memory.
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
                bmp.recycle();
                bmp = scaled;
            }
            return bmp;
        } catch (Exception e) { return null; }
    }

    /**
     * Results with another request code are ignored completely. pickedImage is only replaced on
     * RESULT_OK with a URI, so a cancelled picker keeps the earlier choice. The send button is
     * shown even when the preview bitmap cannot be decoded.
     */
    public static void onImagePicked(android.app.Activity a, int req, int res, Intent data, ImageView preview, android.widget.Button sendBtn, TextView status) {
        if (req != REQ_PICK_IMAGE) return;
        if (res == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
            pickedImage = data.getData();
            Bitmap bmp = loadScaledBitmap(a, pickedImage);
            if (preview != null && bmp != null) { preview.setImageBitmap(bmp); preview.setVisibility(View.VISIBLE); }
            if (sendBtn != null) sendBtn.setVisibility(View.VISIBLE);
            if (status != null) status.setText(Localizer.translate("الصورة جاهزة. دوس «إرسال»."));
        } else if (status != null) status.setText(Localizer.translate("مفيش صورة اتاختارت."));
    }

    /**
     * Without a picked image it only updates the status. Otherwise it disables the button before
     * starting ScreenshotUploadTask on a new thread, so a second tap cannot start a parallel
     * upload. The owner code is the bare digits of this phone's number.
     */
    public static void uploadPickedImage(android.app.Activity a, TextView status, android.widget.Button sendBtn, ImageView preview) {
        Uri uri = pickedImage;
        if (uri == null) {
            if (status != null) status.setText(Localizer.translate("اختار الصورة الأول."));
            return;
        }
        final String ownerCode = digitsOnly(getMyPhone(a));
        final String me = getMyName(a);
        if (status != null) status.setText(Localizer.translate("بيترفع..."));
        if (sendBtn != null) sendBtn.setEnabled(false);
        new Thread(new ScreenshotUploadTask(a, uri, me, ownerCode, status, sendBtn, preview)).start();
    }

    /**
     * Returns the first number in recipient order (emergency list first), or "" when there is
     * none.
     */
    public static String getEmergencyPhone(Context c) {
        ArrayList<String> list = getAllRecipients(c);
        if (list.isEmpty()) list = parsePhoneList(getEmergencyList(c));
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * Stored as newline-separated ids, oldest first; blank lines are skipped.
     */
    public static ArrayList<String> getSeenIncidents(Context c) {
        ArrayList<String> out = new ArrayList<>();
        String s = prefs(c).getString("seen_incidents", "");
        if (s == null || s.trim().isEmpty()) return out;
        for (String x : s.split("\n")) { x = x.trim(); if (!x.isEmpty()) out.add(x); }
        return out;
    }
    /**
     * Null, empty and already-known ids are ignored. Once there are more than 30, the oldest are
     * dropped, so only the 30 most recent ids are remembered.
     */
    public static void rememberIncident(Context c, String id) {
        if (id == null || id.isEmpty()) return;
        ArrayList<String> l = getSeenIncidents(c);
        if (l.contains(id)) return;
        l.add(id);
        while (l.size() > 30) l.remove(0);
        StringBuilder sb = new StringBuilder();
        for (String x : l) { if (sb.length() > 0) sb.append('\n'); sb.append(x); }
        prefs(c).edit().putString("seen_incidents", sb.toString()).apply();
    }
    /**
     * Both parts are written in base 36, and the stage is reduced modulo 1296 (36 squared), so
     * that part has at most two characters. Example: at = 1000, stage = 5 gives "Irs-5".
     * uploadAlert and deleteAlert remove the '-' when building document ids.
     */
    public static String makeIncidentId(long at, int stage) {
        String t = Long.toString(at, 36);
        String s = Integer.toString(Math.abs(stage) % 1296, 36);
        return "I" + t + "-" + s;
    }

    // Six-digit code, retried up to 50 times while it collides with a taken one
    public static String generateUniqueCode(ArrayList<String> taken) {
        // SecureRandom draws from 100000 to 999999, so the code always has six digits without a
        // leading zero. After 50 collisions the last draw is returned even if it is still taken.
        // taken must not be null.
        Random random = new SecureRandom();
        String code = String.valueOf(random.nextInt(900000) + 100000);
        for (int i = 0; i < 50 && taken.contains(code); i++) {
            code = String.valueOf(random.nextInt(900000) + 100000);
        }
        return code;
    }

    /**
     * Produces the "yyyy-MM-dd HH:mm" shape that formatIncomingTime turns into its short display
     * form.
     */
    public static String currentTimestamp() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date());
    }
    /**
     * ASCII digits are kept; Arabic-Indic (U+0660–U+0669) and extended Arabic-Indic
     * (U+06F0–U+06F9) digits are mapped to ASCII; everything else is dropped. Example: "+٢٠ 10۰"
     * gives "20100". Null gives "".
     */
    public static String digitsOnly(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            } else if (ch >= '\u0660' && ch <= '\u0669') {
                sb.append((char) (ch - '\u0660' + '0'));
            } else if (ch >= '\u06F0' && ch <= '\u06F9') {
                sb.append((char) (ch - '\u06F0' + '0'));
            }
        }
        return sb.toString();
    }

    // Saved dialling code, else derived from the SIM, network or locale country
    public static String detectCountryCode(Context c) {
        // A stored code wins. Otherwise the SIM country is tried, the network country only when
        // the SIM value is not two letters, and the default locale only when both fail. A result
        // is cached only when it is not empty, so an undetectable or unlisted country is looked up
        // again on every call.
        String saved = prefs(c).getString("country_code", "");
        if (!saved.isEmpty()) return saved;
        String iso = null;
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String sim = tm.getSimCountryIso();
                if (sim != null && sim.length() == 2) {
                    iso = sim.toUpperCase(Locale.US);
                } else {
                    String net = tm.getNetworkCountryIso();
                    if (net != null && net.length() == 2) iso = net.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {}
        if (iso == null) {
            try {
                String country = Locale.getDefault().getCountry();
                // A locale with no region, such as a bare language, has an empty country and leads
                // to an empty code.
                iso = country != null && country.length() == 2 ? country.toUpperCase(Locale.US) : "";
            } catch (Exception e) {
                iso = "";
            }
        }
        String code = "";
        if (!iso.isEmpty()) {
            for (String[] row : COUNTRIES) {
                if (row[0].equalsIgnoreCase(iso)) {
                    code = row[1];
                    break;
                }
            }
        }
        if (!code.isEmpty()) {
            prefs(c).edit().putString("country_code", code).apply();
        }
        return code;
    }

    /**
     * Returns null when the phone has no digits. wa.me takes the number without '+', which matches
     * toE164's output. The text is encoded byte by byte from UTF-8, keeping only letters, digits
     * and "-_.~": "Hi 1" becomes "Hi%201", and "é" becomes "%C3%A9".
     */
    public static String buildWhatsappUrl(String phone, String countryCode, String text) {
        String key = toE164(phone, countryCode);
        if (key.isEmpty()) return null;
        StringBuilder url = new StringBuilder("https://wa.me/").append(key).append("?text=");
        String encoded;
        if (text == null) {
            encoded = "";
        } else {
            byte[] bytes;
            try {
                bytes = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                bytes = text.getBytes();
            }
            // Percent-encode everything except unreserved URL characters
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Java bytes are signed, so the mask gives 0–255 before the range tests and the
                // high-nibble shift.
                int v = b & 0xff;
                if ((v >= 'a' && v <= 'z') || (v >= 'A' && v <= 'Z') || (v >= '0' && v <= '9') || v == '-' || v == '_'
                        || v == '.' || v == '~') {
                    sb.append((char) v);
                } else {
                    sb.append('%');
                    sb.append(Character.toUpperCase(Character.forDigit(v >> 4 & 0xf, 16)));
                    sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
            encoded = sb.toString();
        }
        return url.append(encoded).toString();
    }

    /**
     * Tries the wa.me link first. If no link can be built, or nothing opens it, it falls back to
     * the system share chooser with the plain text. The returned localized string tells the caller
     * which route worked. NEW_TASK is set because c may not be an Activity.
     */
    public static String sendWhatsapp(Context c, String phone, String text) {
        String country = detectCountryCode(c);
        String url = buildWhatsappUrl(phone, country, text);
        if (url != null) {
            try {
                Intent wa = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                wa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(wa);
                return Localizer.translate("اتفتح واتساب بالرسالة جاهزة");
            } catch (Exception e) { /* fall through to the share sheet */ }
        }
        try {
            Intent s = new Intent(Intent.ACTION_SEND);
            s.setType("text/plain");
            s.putExtra(Intent.EXTRA_TEXT, text);
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(Intent.createChooser(s, Localizer.translate("ابعت الرسالة بـ")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return Localizer.translate("اتفتح اختيار التطبيق لبعث الرسالة");
        } catch (Exception e) {
            return Localizer.translate("مقدرتش أفتح واتساب");
        }
    }

    /**
     * Returns null when there are no digits. ACTION_DIAL only pre-fills the dialer and places no
     * call. A leading '+' is kept: "+20 100 123" gives "tel:+20100123".
     */
    public static Intent buildDialIntent(String phone) {
        String d = digitsOnly(phone);
        if (d.isEmpty()) return null;
        boolean intl = phone != null && phone.trim().startsWith("+");
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (intl ? "+" : "") + d));
    }
    /**
     * Sends to "+" plus the E.164 key when one can be derived, otherwise to the trimmed text as
     * typed. divideMessage splits long text into parts sent as one multipart message. Any
     * exception gives false, and true only means the send was handed to SmsManager.
     */
    public static boolean sendSms(Context c, String phone, String text) {
        if (phone == null) return false;
        String raw = phone.trim();
        if (raw.isEmpty()) return false;
        String key = toE164(raw, detectCountryCode(c));
        String dest = key.isEmpty() ? raw : ("+" + key);
        try {
            android.telephony.SmsManager sm = android.telephony.SmsManager.getDefault();
            ArrayList<String> parts = sm.divideMessage(text);
            sm.sendMultipartTextMessage(dest, null, parts, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Has three outcomes: active with days left, expired when an expiry exists, and never
     * subscribed. Days left are rounded up: 1.2 days remaining shows as 2, and "يوم" is chosen
     * only when exactly one day is left.
     */
    public static String getLicenseStatus(android.content.Context c) {
        if (isLicensed(c)) {
            String d = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(new java.util.Date(getLicenseUntil(c)));
            int left = (int) java.lang.Math.ceil((getLicenseUntil(c) - System.currentTimeMillis()) / 86_400_000.0);
            if (left < 0) left = 0;
            return Localizer.translate("الاشتراك شغال - باقي ") + left + Localizer.translate(left == 1 ? " يوم" : " أيام") + Localizer.translate(" (لحد ") + d + ")";
        }
        if (getLicenseUntil(c) > 0) return Localizer.translate("الاشتراك خلص - إنذار الحادث ورسالة الاستغاثة شغالين مجانًا زي ما هما");
        return Localizer.translate("مفيش اشتراك - إنذار الحادث ورسالة الاستغاثة شغالين مجانًا");
    }

    /**
     * An expiry of 0 or below means no code has ever been activated; otherwise the expiry is shown
     * as dd/MM/yyyy.
     */
    public static String getLicenseUntilText(android.content.Context c) {
        long until = getLicenseUntil(c);
        if (until <= 0) return Localizer.translate("أول كود بيفعّل الاشتراك من يوم ما تدوس تفعيل.");
        String d = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(new java.util.Date(until));
        return Localizer.translate("اشتراكك شغال لحد ") + d + Localizer.translate(".");
    }

    /**
     * Each line is "code|digits|millis", and the newest is put first. Only the first 10 lines are
     * kept, so the oldest entry drops out on the eleventh save.
     */
    public static void saveOutgoingCode(Context c, String code, String phone) {
        String k = prefs(c).getString("outgoing_codes", "");
        String nw = code + "|" + digitsOnly(phone) + "|" + System.currentTimeMillis();
        String all = nw + (k.isEmpty() ? "" : "\n" + k);
        String[] lines = all.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(lines.length, 10); i++) { if (i > 0) sb.append('\n'); sb.append(lines[i]); }
        prefs(c).edit().putString("outgoing_codes", sb.toString()).apply();
    }

    /**
     * Returns only the code column, newest first. An empty preference splits into one blank line,
     * which is skipped.
     */
    public static ArrayList<String> getOutgoingCodes(Context c) {
        ArrayList<String> rs = new ArrayList<>();
        String s = prefs(c).getString("outgoing_codes", "");
        for (String line : s.split("\n")) {
            String[] parts = line.split("\\|");
            if (parts.length >= 1 && !parts[0].trim().isEmpty()) {
                rs.add(parts[0].trim());
            }
        }
        return rs;
    }

    /**
     * Without a location the map link is empty and the accuracy is -1, which makes the SOS text
     * say the location is unavailable and leave out the accuracy line. Accuracy is rounded to
     * whole metres.
     */
    public static String buildLocationMessage(Location loc, String kindText, String ic, String kind, String ownerName) {
        if (loc == null) return buildAlertMessage(ic, kind, "", currentTimestamp(), kindText, -1, ownerName);
        long acc = Math.round(loc.getAccuracy());
        return buildAlertMessage(ic, kind, buildMapsLink(loc.getLatitude(), loc.getLongitude()), currentTimestamp(), kindText, acc, ownerName);
    }
    /**
     * Line breaks in the code, name and phone are flattened, so each CODE:, NAME: and PHONE: entry
     * stays on its own line for a line-based reader; header and body are used as given.
     */
    public static String buildPairingMessage(String header, String code, String ownerName, String ownerPhone, String body) {
        String c = code == null ? "" : code.replace('\n', ' ').trim();
        String n = ownerName == null ? "" : ownerName.replace('\n', ' ').trim();
        String p = ownerPhone == null ? "" : ownerPhone.replace('\n', ' ').trim();
        return header + "\nCODE:" + c + "\nNAME:" + n + "\nPHONE:" + p + "\n" + body;
    }

    /**
     * Only the "date time" shape with a three-part dashed date is rewritten: "yyyy-MM-dd HH:mm"
     * becomes "dd/MM - HH:mm". Anything else is returned trimmed and unchanged.
     */
    public static String formatIncomingTime(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty()) return "";
        try {
            String[] p = t.split(" ");
            if (p.length == 2 && p[0].contains("-")) {
                String[] d = p[0].split("-");
                if (d.length == 3) t = d[2] + "/" + d[1] + " - " + p[1];
            }
        } catch (Exception ignored) {}
        return t;
    }

    /**
     * Writes a fixed "#HARIS#" marker and KEY:value lines in front of the human-readable SOS text.
     * MAP is "none" when there is no link, and NAME is added only for a non-blank owner. link must
     * not be null, and it is trimmed but not flattened, unlike the other fields that go through
     * singleLine.
     */
    public static String buildAlertMessage(String incidentId, String kind, String link, String time, String kindText, long acc, String ownerName) {
        String l = link.trim();
        if (l.isEmpty()) l = "none";
        StringBuilder sb = new StringBuilder();
        sb.append("#HARIS#\n");
        sb.append("INC:").append(singleLine(incidentId)).append('\n');
        sb.append("KIND:").append(singleLine(kind)).append('\n');
        sb.append("TIME:").append(singleLine(time)).append('\n');
        sb.append("MAP:").append(l).append('\n');
        if (ownerName != null && !ownerName.trim().isEmpty()) sb.append("NAME:").append(singleLine(ownerName)).append('\n');
        // The "none" placeholder goes back to "" so the SOS text shows its unavailable-location
        // wording instead of the word none.
        sb.append(buildSosMessage(l.equals("none") ? "" : l, kindText, time, acc));
        return sb.toString();
    }

    /**
     * The accuracy line is included only when there is a link and acc is zero or more, so -1
     * suppresses it. Example: acc 12 adds "±12" followed by the metre unit.
     */
    public static String buildSosMessage(String link, String kindText, String time, long acc) {
        boolean hasLink = link != null && !link.trim().isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append(Localizer.translate("استغاثة من تطبيق الحارس\n"));
        sb.append(Localizer.translate("نوع الحادث المتوقع: "));
        sb.append(kindText);
        sb.append("\n");
        sb.append(Localizer.translate("الموقع: "));
        sb.append(hasLink ? link.trim() : Localizer.translate("الموقع غير متاح حاليًا"));
        sb.append("\n");
        if (hasLink && acc >= 0) {
            sb.append(Localizer.translate("دقة الموقع: ±"));
            sb.append(acc);
            sb.append(Localizer.translate(" متر\n"));
        }
        return sb.append(Localizer.translate("الوقت: ")).append(time).append("\n")
                .append(Localizer.translate("لو الرسالة دي اتبعتت بالغلط، اتصل بيا فورًا."))
                .toString();
    }

    /**
     * Flattens line breaks so a value cannot start a new KEY: line in the alert header; null gives
     * "".
     */
    public static String singleLine(String s) {
        return s == null ? "" : s.replace('\n', ' ').trim();
    }

    /**
     * Only the exact kinds "crash", "shake" and "test" get their own label; any other value,
     * including null, gets the generic alert label.
     */
    public static String alertKindLabel(String k) {
        if ("crash".equals(k)) return Localizer.translate("حادث محتمل - خبطة قوية وتوقف مفاجئ");
        if ("shake".equals(k)) return Localizer.translate("استغاثة - هز التليفون ٣ مرات");
        if ("test".equals(k)) return Localizer.translate("رسالة اختبار من تطبيق الحارس");
        return Localizer.translate("إنذار من تطبيق الحارس");
    }

    /**
     * A profile needs both a name and a phone number that contains at least one digit.
     */
    public static boolean hasProfile(Context c) {
        return !(getMyName(c).isEmpty() || digitsOnly(getMyPhone(c)).isEmpty());
    }

    /**
     * n must not be null, because it is trimmed directly, unlike setMyPhone, which stores "" for
     * null.
     */
    public static void setMyName(Context c, String n) {
        prefs(c).edit().putString("my_name", n.trim()).apply();
    }

    public static void setMyPhone(Context c, String p) {
        prefs(c).edit().putString("my_phone", p == null ? "" : p.trim()).apply();
    }

    public static String getMyName(Context c) {
        return prefs(c).getString("my_name", "");
    }

    public static String getMyPhone(Context c) {
        return prefs(c).getString("my_phone", "");
    }

    /**
     * Returns digits without '+'. A '+' prefix means the digits are already international, and
     * "00" is dropped. With a country code, one leading trunk 0 is replaced by it, and numbers of
     * ten digits or fewer get it prepended; longer numbers are assumed to be international
     * already. Example with "20": "01001234567" and "1001234567" both give "201001234567".
     */
    public static String toE164(String raw, String countryCode) {
        String digits = digitsOnly(raw);
        if (digits.isEmpty()) return "";
        if (raw != null && raw.trim().startsWith("+")) return digits;
        if (digits.startsWith("00")) return digits.substring(2);
        String cc = digitsOnly(countryCode);
        // With no country code the digits come back as typed, so "0100…" and "20100…" give
        // different keys.
        if (cc.isEmpty()) return digits;
        if (digits.startsWith("0")) return cc + digits.substring(1);
        if (digits.length() <= 10) return cc + digits;
        return digits;
    }

    /**
     * First compares the E.164 keys, then falls back to the last nine digits when both numbers
     * have at least nine. Example: "0100 123 4567" and "+20 100 123 4567" with no country code
     * give keys that differ, but both end in "001234567", so they match. Shorter numbers match
     * only through their keys.
     */
    public static boolean isSamePhone(String a, String b, String countryCode) {
        String ka = toE164(a, countryCode);
        String kb = toE164(b, countryCode);
        if (!ka.isEmpty() && ka.equals(kb)) return true;
        String da = digitsOnly(a);
        String db = digitsOnly(b);
        if (da.isEmpty() || db.isEmpty()) return false;
        if (da.length() >= 9 && db.length() >= 9) {
            return da.substring(da.length() - 9).equals(db.substring(db.length() - 9));
        }
        return false;
    }

    /**
     * Each line is "code|name|phone". Lines with fewer than three fields are skipped, and fields
     * after the third are ignored.
     */
    public static ArrayList<PhoneRecord> getPendingInvites(Context c) {
        ArrayList<PhoneRecord> out = new ArrayList<>();
        String s = prefs(c).getString("pending_invites", "");
        for (String line : s.split("\n")) {
            String[] p = line.split("\\|");
            if (p.length >= 3) out.add(new PhoneRecord("pair", p[0], p[1], p[2], true));
        }
        return out;
    }

    /**
     * The entered code is reduced to digits and compared exactly with the stored code; when
     * nothing matches, PhoneRecord.empty() is returned rather than null.
     */
    public static PhoneRecord findInvite(Context c, String code) {
        String d = digitsOnly(code);
        for (PhoneRecord e : getPendingInvites(c)) if (e.code.equals(d)) return e;
        return PhoneRecord.empty();
    }

    /**
     * Rewrites the whole list without the matching entries. Every entry with that code goes, and
     * lines getPendingInvites skipped are not written back.
     */
    public static void removePendingInvite(Context c, String code) {
        String d = digitsOnly(code);
        StringBuilder sb = new StringBuilder();
        for (PhoneRecord e : getPendingInvites(c)) {
            if (e.code.equals(d)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(e.code).append('|').append(e.name).append('|').append(e.phone);
        }
        prefs(c).edit().putString("pending_invites", sb.toString()).apply();
    }

    /**
     * Checks run in this order: blocked flag, stored phone, decode, length, version, signature,
     * phone binding, day range, and reuse on this phone. Only then is the licence extended, the
     * grouped code stored, the code's fingerprint recorded and the event logged. Every rejection
     * returns a localized message and changes no preferences.
     */
    public static StatusResult activateCode(Context c, String entered) {
        Localizer.applyContextLanguage(c);
        if (c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("blocked", false)) {
            return new StatusResult(false, Localizer.translate("الخدمة موقوفة لهذا الرقم. كلم اللي فعّلك."));
        }
        String myPhone = getMyPhone(c);
        if (digitsOnly(myPhone).isEmpty()) {
            return new StatusResult(false, Localizer.translate("سجل رقم تليفونك الأول من «بياناتك»."));
        }
        // The same normalized form is decoded here, fingerprinted for the reuse check and grouped
        // for display.
        String code = LicenseCodec.normalize(entered);
        CodeCheck check;
        if (!code.isEmpty()) {
            // Base32 decode; null when a character is outside the alphabet
            ArrayList<Integer> values = new ArrayList<>();
            byte[] raw = new byte[0];
            boolean validChars = true;
            // Each character gives 5 bits, its index in the base32 alphabet. A character outside
            // the alphabet leaves raw null, which is reported as "shape".
            for (char ch : code.toCharArray()) {
                int v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch);
                if (v < 0) {
                    validChars = false;
                    break;
                }
                values.add(v);
            }
            if (!validChars) {
                raw = null;
            } else {
                // size is floor(characters × 5 / 8), so only a 23-character code reaches the 14
                // bytes required below: 23 × 5 = 115 bits gives 14 bytes, 22 gives 13 and 24 gives
                // 15.
                int size = values.size() * 5 / 8;
                raw = new byte[size];
                int buffer = 0;
                int bits = 0;
                int pos = 0;
                for (int v : values) {
                    // bits counts the bits held over from earlier characters. When adding 5
                    // reaches 8, the top byte of the (bits + 5) valid low bits sits at shift bits
                    // − 3, which is never negative because this branch needs bits of 3 or more.
                    // Example: the first character leaves 5 bits; the second makes 10, emits
                    // buffer >> 2 and leaves 2.
                    buffer = buffer << 5 | v;
                    int next = bits + 5;
                    if (next >= 8) {
                        if (pos < size) {
                            raw[pos] = (byte) (buffer >> (bits - 3) & 0xff);
                            pos++;
                        }
                        bits -= 3;
                    } else {
                        bits = next;
                    }
                }
            }
            // Layout: version byte, 4 phone-hash bytes, 2 day bytes, 2 spare bytes, 5 signature bytes
            if (raw == null || raw.length != 14) {
                check = new CodeCheck(false, "shape", 0);
            } else if (raw[0] != 4) {
                check = new CodeCheck(false, "version", 0);
            } else {
                // Bytes 0–8 are the signed payload. The last five must equal LicenseCodec.digest
                // of that payload truncated to 5 bytes, and MessageDigest.isEqual compares them in
                // constant time.
                byte[] payload = new byte[9];
                System.arraycopy(raw, 0, payload, 0, 9);
                byte[] signature = new byte[5];
                System.arraycopy(raw, 9, signature, 0, 5);
                if (!MessageDigest.isEqual(signature, LicenseCodec.digest(payload, 5))) {
                    check = new CodeCheck(false, "signature", 0);
                } else {
                    String phoneDigits = digitsOnly(myPhone);
                    while (phoneDigits.startsWith("0")) phoneDigits = phoneDigits.substring(1);
                    String tail = phoneDigits.length() > 9 ? phoneDigits.substring(phoneDigits.length() - 9) : phoneDigits;
                    byte[] phoneHash = LicenseCodec.digest(("phone:" + tail).getBytes(LicenseCodec.CHARSET), 32);
                    byte[] phonePrefix = new byte[4];
                    System.arraycopy(phoneHash, 0, phonePrefix, 0, 4);
                    boolean phoneMatches = true;
                    // Only the first four bytes of the 32-byte hash of "phone:" plus the tail are
                    // compared with payload bytes 1–4.
                    for (int i = 0; i < 4; i++) {
                        if (payload[i + 1] != phonePrefix[i]) {
                            phoneMatches = false;
                            break;
                        }
                    }
                    if (!phoneMatches) {
                        check = new CodeCheck(false, "phone", 0);
                    } else {
                        // Days are big-endian in bytes 5 and 6: 0x00, 0x1E gives 30. Only 1 to 365
                        // is accepted.
                        int days = (payload[5] & 0xff) << 8 | payload[6] & 0xff;
                        if (days >= 1 && days <= 365) {
                            check = new CodeCheck(true, "", days);
                        } else {
                            check = new CodeCheck(false, "days", 0);
                        }
                    }
                }
            }
        } else {
            check = new CodeCheck(false, "empty", 0);
        }
        // The reason string chooses the message; an unexpected reason falls through to the generic
        // "invalid code" text.
        if (!check.valid) {
            String reason = check.reason;
            return new StatusResult(false,
                    "phone".equals(reason) ? Localizer.translate("الكود ده لرقم تاني. اطلب كود برقمك.")
                    : "signature".equals(reason) ? Localizer.translate("الكود غلط. راجع الحروف والأرقام.")
                    : "shape".equals(reason) ? Localizer.translate("الكود ناقص. اكتبه كامل.")
                    : "version".equals(reason) ? Localizer.translate("الكود ده من نسخة قديمة.")
                    : "days".equals(reason) ? Localizer.translate("مدة الكود مش مقبولة.")
                    : "empty".equals(reason) ? Localizer.translate("اكتب الكود الأول.")
                    : Localizer.translate("الكود مش صحيح."));
        }
        // Short SHA-256 fingerprint of the code, used to refuse reusing it on this phone
        String usedKey = LicenseCodec.normalize(entered);
        // The fingerprint is the first 6 bytes of SHA-256 as 12 hex characters. If hashing throws,
        // the normalized code itself is kept and used as the key.
        if (!usedKey.isEmpty()) {
            try {
                byte[] dg = MessageDigest.getInstance("SHA-256").digest(usedKey.getBytes(LicenseCodec.CHARSET));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(String.format("%02x", dg[i]));
                usedKey = sb.toString();
            } catch (Exception ignored) {}
        }
        if (!usedKey.isEmpty()) {
            for (String line : c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("used_codes", "").split("\n")) {
                if (line.trim().equals(usedKey)) {
                    return new StatusResult(false, Localizer.translate("الكود ده اتفعل قبل كده على التليفون ده."));
                }
            }
        }
        // Days are added to the later of the current expiry and now, so time stacks: with 10 days
        // left, a 30-day code leaves 40 days; an expired licence counts from now.
        long base = Math.max(getLicenseUntil(c), System.currentTimeMillis());
        int days = check.days;
        // Multiplying by a long literal keeps the arithmetic in long: 365 × 86,400,000 would
        // overflow an int.
        long until = days * 86400000L + base;
        String normalized = LicenseCodec.normalize(entered);
        StringBuilder grouped = new StringBuilder();
        // A '-' goes before every fifth character: 23 characters are stored as 5-5-5-5-3 groups.
        for (int i = 0; i < normalized.length(); i++) {
            if (i > 0 && i % 5 == 0) grouped.append('-');
            grouped.append(normalized.charAt(i));
        }
        String display = grouped.toString();
        // The licence is written before the code's fingerprint is recorded; both use apply.
        c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("license_code", display).putLong("license_until", until).apply();
        if (!usedKey.isEmpty()) {
            String used = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("used_codes", "");
            // The new fingerprint goes first, followed by at most 19 older non-blank ones, so only
            // the 20 most recent activations block reuse.
            StringBuilder sb = new StringBuilder(usedKey);
            int kept = 1;
            for (String line : used.split("\n")) {
                if (!line.trim().isEmpty() && kept < 20) {
                    sb.append('\n');
                    sb.append(line.trim());
                    kept++;
                }
            }
            c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("used_codes", sb.toString()).apply();
        }
        logEvent(c, Localizer.translate("اتفعل الاشتراك ") + days + Localizer.translate(" يوم"));
        return new StatusResult(true, Localizer.translate("تم التفعيل ") + days + Localizer.translate(" يوم."));
    }

    public static boolean uploadAlert(Context c, String incidentId, String kind, String time, String map, double lat, double lon,
            boolean approx, float accuracy, long fixAt, String toPhone) {
        // The recipient is stored under two forms, the canonical key in "to" and the last ten
        // digits in "toLegacy". The document id is the incident id without '-' followed by the
        // canonical key, the same formula deleteAlert uses. Without a token, recipient key, own
        // number or incident id it logs a line and returns false; once those are present, a failed
        // request returns false without logging.
        String tok = getCloudToken(c);
        String toKey = toCanonicalPhone(toPhone, detectCountryCode(c));
        String toLegacy = lastTenDigits(toPhone);
        String myDigits = digitsOnly(getMyPhone(c));
        String fromKey = toCanonicalPhone(getMyPhone(c), detectCountryCode(c));
        boolean sent = false;
        if (!tok.isEmpty() && !toKey.isEmpty() && !myDigits.isEmpty() && incidentId != null && !incidentId.isEmpty()) {
            try {
                JSONObject fields = new JSONObject();
                fields.put("id", toFirestoreString(incidentId));
                fields.put("from", toFirestoreString(digitsOnly(getMyPhone(c))));
                fields.put("fromKey", toFirestoreString(fromKey));
                fields.put("fromName", toFirestoreString(getMyName(c)));
                fields.put("name", toFirestoreString(getMyName(c)));
                fields.put("kind", toFirestoreString(kind));
                fields.put("time", toFirestoreString(time));
                fields.put("map", toFirestoreString(map));
                // A position of exactly 0,0 counts as no location, so no coordinate, approximation
                // or accuracy fields are written, and fixAt is added only when positive.
                if (lat != 0.0 || lon != 0.0) {
                    fields.put("lat", toFirestoreDouble(lat));
                    fields.put("lon", toFirestoreDouble(lon));
                    JSONObject approxValue = new JSONObject();
                    approxValue.put("booleanValue", approx);
                    fields.put("approx", approxValue);
                    fields.put("acc", toFirestoreDouble(accuracy));
                    if (fixAt > 0) fields.put("fixAt", toFirestoreInt(fixAt));
                }
                fields.put("to", toFirestoreString(toKey));
                fields.put("toLegacy", toFirestoreString(toLegacy));
                fields.put("at", toFirestoreInt(System.currentTimeMillis()));
                JSONObject doc = new JSONObject();
                doc.put("fields", fields);
                if (requestJson("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/alerts?documentId="
                        + incidentId.replace("-", "") + toKey, "POST", doc.toString(), tok).optInt("code") == 200) {
                    sent = true;
                }
            } catch (Exception ignored) {}
            return sent;
        }
        logEvent(c, "الإنذار ماتبعتش: ناقص العنوان (to/from/id)");
        return false;
    }

    /**
     * The key is derived from the phone passed in; pollAlerts passes its own number, and the
     * delete only reaches the document if that gives the same key the sender used as "to". The
     * result and any failure are ignored.
     */
    public static void deleteAlert(Context c, String incidentId, String phone) {
        String tok = getCloudToken(c);
        String key = toCanonicalPhone(phone, detectCountryCode(c));
        if (!tok.isEmpty() && !key.isEmpty() && incidentId != null && !incidentId.isEmpty()) {
            try {
                requestJson("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/alerts/"
                        + incidentId.replace("-", "") + key, "DELETE", null, tok).optInt("code");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs one structured query on "alerts" whose "to" equals any of five spellings of this phone,
     * with at most 10 documents per poll. Example with digits "01001234567" and country code "20":
     * "201001234567", "1001234567", "01001234567", "01001234567" and "+201001234567". Documents
     * that reach the listener are not deleted here, so they come back on later polls until they
     * are more than a day old.
     */
    public static void pollAlerts(Context c, AlertListener listener) {
        String tok = getCloudToken(c);
        String myDigits = digitsOnly(getMyPhone(c));
        if (tok.isEmpty() || myDigits.isEmpty()) return;
        try {
            // Match every form in which this phone may have been stored as the recipient
            JSONObject resp = requestJson("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents:runQuery",
                    "POST",
                    "{\"structuredQuery\":{\"from\":[{\"collectionId\":\"alerts\"}],\"where\":{\"fieldFilter\":{\"field\":{\"fieldPath\":\"to\"},\"op\":\"IN\",\"value\":{\"arrayValue\":{\"values\":[{\"stringValue\":\""
                    + toCanonicalPhone(myDigits, detectCountryCode(c)) + "\"},{\"stringValue\":\"" + lastTenDigits(myDigits) + "\"},{\"stringValue\":\"" + myDigits
                    + "\"},{\"stringValue\":\"0" + lastTenDigits(myDigits) + "\"},{\"stringValue\":\"+" + toCanonicalPhone(myDigits, detectCountryCode(c))
                    + "\"}]}}}},\"limit\":10}}", tok);
            // A non-200 answer is stored through setCloudError and nothing else, so the read
            // counter and poll statistics stay as they were.
            if (resp.optInt("code") != 200) {
                setCloudError(c, "HTTP " + resp.optInt("code") + " " + resp.optString("text"));
                return;
            }
            // runQuery answers with an array of rows; rows without a "document" are not counted
            // and are skipped below.
            JSONArray arr = new JSONArray(resp.optString("text"));
            int found = 0;
            for (int i = 0; i < arr.length(); i++) {
                if (arr.optJSONObject(i) != null && arr.optJSONObject(i).optJSONObject("document") != null) found++;
            }
            // Counts this successful poll in the daily read counter and records how many documents
            // came back and when; the empty error string marks the cloud link as healthy.
            int reads = getDailyReadCount(c);
            prefs(c).edit().putInt("reads_count", reads + 1).apply();
            long now = System.currentTimeMillis();
            prefs(c).edit().putInt("poll_count", found).putLong("poll_at", now).apply();
            prefs(c).edit().putBoolean("listener_live", true).apply();
            setCloudError(c, "");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) continue;
                JSONObject doc = row.optJSONObject("document");
                if (doc == null) continue;
                JSONObject f = doc.optJSONObject("fields");
                if (f == null) continue;
                JSONObject latField = f.optJSONObject("lat");
                JSONObject lonField = f.optJSONObject("lon");
                double lat = 0.0;
                if (latField != null) {
                    try { lat = Double.parseDouble(latField.optString("doubleValue")); } catch (Exception ignored) {}
                }
                double lon = 0.0;
                if (lonField != null) {
                    try { lon = Double.parseDouble(lonField.optString("doubleValue")); } catch (Exception ignored) {}
                }
                JSONObject approxField = f.optJSONObject("approx");
                boolean approx = approxField != null && approxField.optBoolean("booleanValue", false);
                JSONObject accField = f.optJSONObject("acc");
                float acc = 0.0F;
                if (accField != null) {
                    double accValue = 0.0;
                    try { accValue = Double.parseDouble(accField.optString("doubleValue")); } catch (Exception ignored) {}
                    acc = (float) accValue;
                }
                JSONObject fixField = f.optJSONObject("fixAt");
                long fixAt = fixField == null ? 0L : parseLongOr(fixField.optString("integerValue"), 0L);
                JSONObject atField = f.optJSONObject("at");
                // A missing or unparseable "at" gives 0, and such documents are never treated as
                // stale.
                long at = atField != null ? parseLongOr(atField.optString("integerValue"), 0L) : 0L;
                String id = getFirestoreString(f, "id");
                // More than 86,400,000 ms, that is 24 hours, after upload, the document is deleted
                // instead of being delivered.
                if (at > 0L && System.currentTimeMillis() - at > 86400000L) {
                    // Older than a day: drop it
                    deleteAlert(c, id, myDigits);
                } else {
                    String fromKey = toCanonicalPhone(getFirestoreString(f, "from"), detectCountryCode(c));
                    // Alerts whose sender resolves to this phone's own key are deleted and never
                    // reach the listener.
                    if (!fromKey.isEmpty() && fromKey.equals(toCanonicalPhone(myDigits, detectCountryCode(c)))) {
                        // Sent by this phone itself
                        deleteAlert(c, id, myDigits);
                    } else {
                        listener.onAlert(getFirestoreString(f, "id"), getFirestoreString(f, "from"), getFirestoreString(f, "name"),
                                getFirestoreString(f, "kind"), getFirestoreString(f, "time"), getFirestoreString(f, "map"), lat, lon, approx,
                                acc, fixAt);
                    }
                }
            }
        } catch (Exception e) {
            setCloudError(c, String.valueOf(e));
        }
    }

    /**
     * SharedPreferences has no double type, so latitude and longitude are stored as raw long bits
     * and must be read back with Double.longBitsToDouble. Null strings are stored as "".
     * buildIncomingNotification reads the sender, kind and time written here.
     */
    public static void saveIncomingAlert(Context c, String sender, String time, String link, String kind, String id, String name,
            double lat, double lon, boolean approx, float acc, long fixAt) {
        prefs(c).edit().putLong("in_fix_at", fixAt).apply();
        prefs(c).edit().putFloat("in_acc", acc).apply();
        prefs(c).edit()
                .putLong("in_lat_bits", Double.doubleToRawLongBits(lat))
                .putLong("in_lon_bits", Double.doubleToRawLongBits(lon)).putBoolean("in_approx", approx).apply();
        prefs(c).edit()
                .putString("in_sender", sender == null ? "" : sender).putString("in_name", name == null ? "" : name)
                .putString("in_time", time == null ? "" : time).putString("in_link", link == null ? "" : link)
                .putString("in_kind", kind == null ? "" : kind).putString("in_id", id != null ? id : "").apply();
    }

    /**
     * Minutes are not capped at 59: 125 gives "2:05", 3600 gives "60:00", and negative input gives
     * "0:00".
     */
    public static String formatDuration(int seconds) {
        int total = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    public static String getInSender(Context c) { return prefs(c).getString("in_sender", ""); }

    /**
     * Any value other than "en", null included, becomes "ar"; the choice is saved and passed to
     * Localizer straight away.
     */
    public static void setLanguage(Context c, String lang) {
        String l = "en".equals(lang) ? "en" : "ar";
        prefs(c).edit().putString("language", l).apply();
        Localizer.setLanguage(l);
    }
    /**
     * Returns "" until a language has been saved; getLanguageCode maps that, and anything other
     * than "en", to "ar".
     */
    public static String getLanguage(Context c) {
        return prefs(c).getString("language", "");
    }

    public static String getLanguageCode(Context c) {
        String l = getLanguage(c);
        return "en".equals(l) ? "en" : "ar";
    }

    public static void setLastMovement(Context c, long at) { prefs(c).edit().putLong("last_movement", at).apply(); }

    /**
     * Creating a channel that already exists does not fail; Android updates only its name and
     * description and keeps the importance the user chose.
     */
    public static void createCodeChannel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CODE_CHANNEL, Localizer.translate("كود التفعيل"), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(Localizer.translate("لما الإدارة تبعتلك كود التفعيل"));
        nm.createNotificationChannel(ch);
    }

    /**
     * Reads codes/<last ten digits of this phone's number> and notifies only when the document's
     * "at" is newer than the stored "code_at". That value is saved before notifying, so each code
     * is announced once. Request codes 0, 1 and 2 keep the three PendingIntents apart,
     * FLAG_UPDATE_CURRENT puts the newest code into their extras, and the fixed id 2210 replaces
     * any earlier code notification.
     */
    public static void checkActivationCode(Context c) {
        String uid = digitsOnly(getMyPhone(c));
        if (uid.isEmpty()) return;
        String tok = getCloudToken(c);
        if (tok.isEmpty()) return;
        String code = "";
        long at = 0;
        try {
            String url = "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/codes/" + lastTenDigits(uid);
            JSONObject resp = requestJson(url, "GET", null, tok);
            if (resp.optInt("code") != 200) return;
            JSONObject doc = new JSONObject(resp.optString("text"));
            JSONObject f = doc.optJSONObject("fields");
            if (f == null) return;
            code = getFirestoreString(f, "code");
            JSONObject a = f.optJSONObject("at");
            at = a == null ? 0 : parseLongOr(a.optString("integerValue"), 0);
        } catch (Exception e) { return; }
        if (code.isEmpty()) return;
        long last = c.getApplicationContext().getSharedPreferences("solvalor_prefs", Context.MODE_PRIVATE).getLong("code_at", 0);
        // Example: a document without "at" gives 0, which is not above the stored value, so it
        // never notifies.
        if (at <= last) return;
        c.getApplicationContext().getSharedPreferences("solvalor_prefs", Context.MODE_PRIVATE).edit().putLong("code_at", at).apply();
        logEvent(c, Localizer.translate("وصل كود تفعيل جديد من الإدارة"));
        createCodeChannel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent copyAction = PendingIntent.getBroadcast(c, 1, new Intent(c, CopyCodeReceiver.class).setAction("com.solvalor.guardian.action.COPY_CODE").putExtra("code", code), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent activateAction = PendingIntent.getBroadcast(c, 2, new Intent(c, ActivateCodeReceiver.class).setAction("com.solvalor.guardian.action.ACTIVATE_CODE").putExtra("code", code), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, CODE_CHANNEL);
            b.setSmallIcon(R.drawable.ic_stat).setContentTitle(Localizer.translate("وصلك كود التفعيل")).setContentText(code)
                .setStyle(new Notification.BigTextStyle().bigText(Localizer.translate("كود التفعيل:") + "\n\n" + code + "\n\n" + Localizer.translate("دوس «تفعيل» ويتفعل على طول، أو «نسخ» لو عايز تحفظه.")))
                .setAutoCancel(true).setContentIntent(open).setCategory(Notification.CATEGORY_MESSAGE);
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_stat), Localizer.translate("نسخ"), copyAction).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_stat), Localizer.translate("تفعيل"), activateAction).build());
            nm.notify(2210, b.build());
        }
    }

    /**
     * A channel's sound, vibration and do-not-disturb settings are fixed once it exists on a
     * device, so the settings in showIncomingAlert only apply when the channel is created under
     * this id for the first time.
     */
    static final String CH_INCOMING = "guard_incoming_v3";

    /**
     * Builds the text from what saveIncomingAlert stored, in the form "time - label (sender)",
     * leaving out the time or sender when they are empty. The notification is ongoing and not
     * auto-cancelled, so it stays until removed in code. The same PendingIntent, request code 60,
     * is used for the tap and the full-screen launch of IncomingAlertActivity.
     */
    public static Notification buildIncomingNotification(Context c) {
        Localizer.applyContextLanguage(c);
        String sender = getInSender(c);
        String kind = prefs(c).getString("in_kind", "");
        String t = formatIncomingTime(prefs(c).getString("in_time", ""));
        String body = (t.isEmpty() ? "" : t + " - ") + alertKindLabel(kind) + (sender.isEmpty() ? "" : " (" + sender + ")");
        Intent intent = new Intent(c, IncomingAlertActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent full = PendingIntent.getActivity(c, 60, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(c, CH_INCOMING);
        b.setContentTitle(Localizer.translate("والدك عمل حادثة"))
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_stat)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(full, true)
                .setContentIntent(full);
        return b.build();
    }

    /**
     * Registers the alarm channel every time it runs, posts the notification under id 2001, which
     * replaces any earlier incoming alert, and then tries to open the alert screen directly. If
     * that start throws, a log line is written and the full-screen notification remains the way to
     * the screen.
     */
    public static void showIncomingAlert(Context c) {
        Localizer.applyContextLanguage(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CH_INCOMING, Localizer.translate("تنبيه حادثة من جهاز متابع"), NotificationManager.IMPORTANCE_HIGH);
            ch.setBypassDnd(true);
            ch.enableVibration(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setDescription(Localizer.translate("شاشة تنبيه حمرا لما جهاز متابع يبعت استغاثة"));
            try {
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // The sound is a raw resource addressed by an android.resource URI; alarm usage
                // lets it play on the alarm stream. A failure here leaves the channel with its
                // default sound.
                ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.alert_incoming), aa);
            } catch (Exception ignored) {}
            nm.createNotificationChannel(ch);
        }
        try {
            if (nm != null) nm.notify(2001, buildIncomingNotification(c));
        } catch (Exception e) {
            logEvent(c, Localizer.translate("فشل عرض تنبيه الحادثة: ") + e);
        }
        try {
            Intent i = new Intent(c, IncomingAlertActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            c.startActivity(i);
        } catch (Exception e) {
            logEvent(c, Localizer.translate("الشاشة هتظهر من النوتيفيكيشن (النظام منع الفتح المباشر)"));
        }
    }

    /**
     * Uses a plain channel, "guard_info", whose name is a fixed string that does not go through
     * Localizer. The fixed id 2002 keeps only the latest rejection, and every exception is
     * swallowed.
     */
    public static void notifyAlertRejected(Context c, String message) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            nm.createNotificationChannel(new NotificationChannel("guard_info", "تنبيهات الحارس", NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = new Notification.Builder(c, "guard_info");
            b.setContentTitle(Localizer.translate("الحارس: رسالة إنذار مرفوضة"))
                    .setContentText(message).setSmallIcon(R.drawable.ic_stat).setAutoCancel(true);
            nm.notify(2002, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * The notification opens PairingActivity through request code 70. The fixed id 2100 means a
     * new pairing notice replaces the previous one, and failures only add a log line.
     */
    public static void showPairingNotification(Context c, String title, String text) {
        Localizer.applyContextLanguage(c);
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel("guard_pairing_v3", Localizer.translate("تربيط الأجهزة"), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(Localizer.translate("طلبات المتابعة وتأكيد الربط"));
            nm.createNotificationChannel(ch);
            PendingIntent open = PendingIntent.getActivity(c, 70,
                    new Intent(c, PairingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, "guard_pairing_v3");
            b.setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(R.drawable.ic_stat).setAutoCancel(true).setContentIntent(open);
            nm.notify(2100, b.build());
        } catch (Exception e) {
            logEvent(c, Localizer.translate("فشل إشعار التربيط: ") + e);
        }
    }

}
