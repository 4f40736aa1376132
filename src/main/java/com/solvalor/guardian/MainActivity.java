/*
 * Home screen. onCreate starts a background fetch of the payment config and sends an install that
 * has not finished onboarding to OnboardingActivity. onResume rebuilds the whole page each time
 * and posts a MainActionRunnable of kind 6. refreshUi fills the texts from prefs and GuardHelper,
 * translates the decor view, then clears the handler and posts kind 6 again two seconds later;
 * onPause clears the handler. The static methods take the activity as a parameter and are grouped
 * by the listener and runnable classes that call them. Starting a service goes through a
 * permission flow before the service is started.
 */
package com.solvalor.guardian;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.alerts.DialogClickAction;
import app.alerts.GuardHelper;
import app.alerts.Localizer;
import app.alerts.MainActionRunnable;
import app.alerts.MainClickListener;

/**
 * Home screen and launcher. A new install goes to OnboardingActivity; afterwards it shows the
 * role, the state of the role's service and of the cloud listener, the licence, the device
 * warnings, the last test result and the log, and starts or stops the role's service after the
 * permissions it needs are granted.
 */
public class MainActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult checks for.
     */
    static final int REQ_PERMS = 7;

    /**
     * Public so the listener and runnable classes can post to it; it is cleared in onPause and in
     * refreshUi.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only in onResume, so refreshUi must not run before the page is built.
     */
    TextView role, status, score, breakdown, license, warnings, testResult, log;
    Button statusButton;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Localizer.applyContextLanguage(this);
        // Runs off the main thread on the application context; nothing waits for the result.
        new Thread(() -> GuardHelper.fetchPaymentConfig(getApplicationContext())).start();
        if (!GuardHelper.prefs(this).getBoolean("onboarded", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            // finish() does not end onCreate, and onResume still follows, which is why onResume
            // checks isFinishing.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips building a page for an activity that is already being redirected to onboarding.
        if (isFinishing()) return;
        Localizer.applyContextLanguage(this);
        setTitle(Localizer.translate("الحارس"));
        // Rebuilt on every resume, so a language changed on another screen takes effect here.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        role = text(page, 22);
        status = text(page, 16);
        statusButton = button(page, "", new MainClickListener(this, 4));
        score = text(page, 16);
        score.setOnClickListener(new MainClickListener(this, 2));
        breakdown = text(page, 14);
        breakdown.setOnClickListener(new MainClickListener(this, 0));
        license = text(page, 14);
        license.setOnClickListener(new MainClickListener(this, 6));
        warnings = text(page, 14);
        warnings.setOnClickListener(new MainClickListener(this, 3));
        String w = GuardHelper.getDeviceWarnings(this);
        warnings.setText(w);
        // Hidden when GuardHelper reports no warnings.
        warnings.setVisibility(w.isEmpty() ? View.GONE : View.VISIBLE);
        testResult = text(page, 14);
        testResult.setOnClickListener(new MainClickListener(this, 1));
        button(page, "الإعدادات", v -> startActivity(new Intent(this, SettingsActivity.class)));
        button(page, "التربيط", v -> startActivity(new Intent(this, PairingActivity.class)));
        button(page, "اللغة", v -> startActivity(new Intent(this, LanguageActivity.class)));
        button(page, "مساعدة", new MainClickListener(this, 5));
        log = text(page, 12);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        handler.post(new MainActionRunnable(this, 6));
    }

    @Override
    protected void onPause() {
        // Stops the pending refresh posts while the screen is not visible.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private TextView text(LinearLayout page, int sp) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setPadding(0, 8, 0, 8);
        page.addView(t);
        return t;
    }

    private Button button(LinearLayout page, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(Localizer.translate(label));
        b.setOnClickListener(l);
        page.addView(b);
        return b;
    }

    static boolean isReceiver(Context a) {
        return "receiver".equals(GuardHelper.getRole(a));
    }

    static boolean isRunning(Context a) {
        // The running pref, written by setRunning in both services and in onConfirmDialog.
        return GuardHelper.prefs(a).getBoolean("running", false);
    }

    /** The role's service and whether it runs, as home and settings show it. */
    static String serviceState(boolean receiver, boolean running) {
        // Picks one of four texts from the role and the running state.
        return Localizer.translate(running ? (receiver ? "متابعة التنبيهات شغالة" : "الحماية شغالة")
                : (receiver ? "متابعة التنبيهات واقفة" : "الحماية واقفة"));
    }

    static Class<?> serviceClass(MainActivity a) {
        return isReceiver(a) ? AlertWatchService.class : GuardService.class;
    }

    /** The permissions the role's service needs that are not granted yet. */
    static String[] missingPermissions(MainActivity a) {
        ArrayList<String> need = new ArrayList<>();
        need.add(Manifest.permission.SEND_SMS);
        need.add(Manifest.permission.RECEIVE_SMS);
        // Location is only asked of the user role, since only GuardService reads a fix.
        if (!isReceiver(a)) need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        ArrayList<String> missing = new ArrayList<>();
        for (String p : need) if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        return missing.toArray(new String[0]);
    }

    /** The four readiness checks: profile, recipients or watched phones, permissions, licence. */
    static boolean[] readinessChecks(MainActivity a) {
        // The order of the checks must match the order of the labels in buildScoreBreakdown, which
        // reads them by index.
        return new boolean[]{GuardHelper.hasProfile(a),
                !(isReceiver(a) ? GuardHelper.getMonitoredNumbers(a) : GuardHelper.getAllRecipients(a)).isEmpty(),
                missingPermissions(a).length == 0, GuardHelper.isLicensed(a)};
    }

    /** Readiness out of 100, 25 for each check passed. */
    static int readiness(MainActivity a) {
        int s = 0;
        // For example, a profile and granted permissions with no recipients and no licence give
        // 50.
        for (boolean ok : readinessChecks(a)) if (ok) s += 25;
        return s;
    }

    // ---- MainClickListener ----

    public static void buildScoreBreakdown(MainActivity a, View v) {
        boolean[] ok = readinessChecks(a);
        String[] labels = {"اسمك ورقمك", isReceiver(a) ? "مين اللي بتتابعه؟" : "أرقام الطوارئ", "الأذونات", "الاشتراك"};
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < ok.length; i++) {
            if (i > 0) lines.append('\n');
            lines.append(ok[i] ? "✓ " : "✗ ").append(Localizer.translate(labels[i]));
        }
        ((TextView) v).setText(lines);
    }

    public static void buildAutoTestProof(MainActivity a, View v) {
        String r = GuardHelper.prefs(a).getString("test_result", "");
        long at = GuardHelper.prefs(a).getLong("test_result_at", 0);
        ((TextView) v).setText(r.isEmpty() ? Localizer.translate("لسه مفيش تجربة. جرب من الإعدادات.")
                : Localizer.translate("آخر تجربة: ") + new java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.US).format(new java.util.Date(at)) + "\n" + r);
    }

    public static void onScoreClick(MainActivity a, View v) {
        TextView t = new TextView(a);
        // Uses a temporary TextView only to build the same breakdown text for the dialog.
        buildScoreBreakdown(a, t);
        // %1$d%% becomes the number followed by a literal percent sign, for example 75%.
        new AlertDialog.Builder(a).setTitle(Localizer.formatTranslated("الجاهزية %1$d%%", readiness(a)))
                .setMessage(t.getText()).setPositiveButton(Localizer.translate("تمام"), null).show();
    }

    public static void onWarningsClick(MainActivity a, View v) {
        String w = GuardHelper.getDeviceWarnings(a);
        new AlertDialog.Builder(a).setTitle(Localizer.translate("تنبيهات الجهاز"))
                .setMessage(w.isEmpty() ? Localizer.translate("مفيش مشاكل في الجهاز.") : w)
                .setPositiveButton(Localizer.translate("تمام"), null).show();
    }

    public static void onStatusClick(MainActivity a, View v) {
        // Four cases: running asks to stop; all permissions granted starts the service; a first
        // time shows the consent dialog; otherwise permissions are asked for again directly.
        if (isRunning(a)) {
            new AlertDialog.Builder(a).setTitle(Localizer.translate("توقف الحماية؟"))
                    .setPositiveButton(Localizer.translate("وقف"), new DialogClickAction(a, 0))
                    .setNegativeButton(Localizer.translate("إلغاء"), null).show();
        } else if (missingPermissions(a).length == 0) {
            startRoleService(a);
        } else if (!GuardHelper.prefs(a).getBoolean("perm_accepted", false)) {
            new AlertDialog.Builder(a).setTitle(Localizer.translate("الأذونات"))
                    .setMessage(Localizer.translate("التطبيق محتاج يبعت رسايل ويعرف موقعك عشان يبعت الإنذار."))
                    .setPositiveButton(Localizer.translate("موافق"), new DialogClickAction(a, 4))
                    .setNegativeButton(Localizer.translate("خروج"), new DialogClickAction(a, 5)).show();
        } else {
            requestMissingPermissions(a);
        }
    }

    public static void onHelpClick(MainActivity a, View v) {
        new AlertDialog.Builder(a).setTitle(Localizer.translate("مساعدة"))
                .setMessage(Localizer.translate(isReceiver(a)
                        ? "خلي المتابعة شغالة، ولما اللي بتتابعه يعمل حادثة هيرن التليفون ويظهرلك مكانه."
                        : "خلي الحماية شغالة. لو حصلت خبطة قوية أو هزيت التليفون ٣ مرات، هيعد تنازلي وبعدين يبعت موقعك."))
                .setPositiveButton(Localizer.translate("تمام"), null).show();
    }

    public static void onProofClick(MainActivity a, View v) {
        // A proof_at of 0 means no transfer proof has been recorded.
        long at = GuardHelper.prefs(a).getLong("proof_at", 0);
        new AlertDialog.Builder(a).setTitle(Localizer.translate("الاشتراك"))
                .setMessage(GuardHelper.getLicenseStatus(a) + "\n" + GuardHelper.getLicenseUntilText(a) + "\n"
                        + (at == 0 ? Localizer.translate("لسه مبعتش صورة التحويل.")
                        : Localizer.translate("اتبعتت صورة التحويل: ") + new java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.US).format(new java.util.Date(at))))
                .setPositiveButton(Localizer.translate("تمام"), null).show();
    }

    // ---- MainActionRunnable ----

    public static void onPermGranted(MainActivity a) {
        GuardHelper.logEvent(a, Localizer.translate("الأذونات اتقبلت"));
        startRoleService(a);
    }

    public static void requestMissingPermissions(MainActivity a) {
        String[] missing = missingPermissions(a);
        // Requests only the missing permissions; the answer comes back in
        // onRequestPermissionsResult.
        if (missing.length > 0) a.requestPermissions(missing, REQ_PERMS);
    }

    /** Starts the role's service. */
    public static void startRoleService(MainActivity a) {
        // The start is asynchronous and the service sets the running pref in its own onCreate, so
        // this refresh can still show "stopped" until the next refresh.
        a.startForegroundService(new Intent(a, serviceClass(a)));
        refreshUi(a);
    }

    public static void refreshUi(MainActivity a) {
        boolean receiver = isReceiver(a);
        boolean running = isRunning(a);
        a.role.setText(Localizer.translate(receiver ? "أنا المستقبل" : "أنا المستخدم") + " - " + GuardHelper.getMyName(a));
        String state = serviceState(receiver, running);
        // Only the receiver role also shows the cloud listener state.
        if (receiver) state += "\n" + AlertWatchService.cloudState(a, GuardHelper.prefs(a).getInt("poll_count", 0));
        a.status.setText(state);
        a.statusButton.setText(Localizer.translate(running ? "وقف" : "شغّل"));
        a.score.setText(Localizer.formatTranslated("الجاهزية %1$d%%", readiness(a)));
        buildScoreBreakdown(a, a.breakdown);
        a.license.setText(GuardHelper.getLicenseStatus(a));
        buildAutoTestProof(a, a.testResult);
        a.log.setText(GuardHelper.prefs(a).getString("log", ""));
        Localizer.translateView(a.getWindow().getDecorView());
        // Clearing first keeps just one delayed post queued, however often refreshUi is called.
        a.handler.removeCallbacksAndMessages(null);
        a.handler.postDelayed(new MainActionRunnable(a, 6), 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Results for any other request code are ignored.
        if (requestCode != REQ_PERMS) return;
        // Checked again instead of trusting results, so a permission granted by any route counts.
        String[] missing = missingPermissions(this);
        if (missing.length == 0) {
            handler.post(new MainActionRunnable(this, 0));
            return;
        }
        boolean canAsk = false;
        // If at least one missing permission can still be asked for, a retry is offered; otherwise
        // the system no longer shows the prompt, so the app settings are offered.
        for (String p : missing) canAsk |= shouldShowRequestPermissionRationale(p);
        AlertDialog.Builder d = new AlertDialog.Builder(this).setTitle(Localizer.translate("الأذونات"))
                .setNegativeButton(Localizer.translate("بعدين"), new DialogClickAction(this, 3));
        if (canAsk) {
            d.setMessage(Localizer.translate("من غير الأذونات دي الإنذار مش هيتبعت."))
                    .setPositiveButton(Localizer.translate("حاول تاني"), new DialogClickAction(this, 2));
        } else {
            d.setMessage(Localizer.translate("الأذونات مقفولة. افتح الإعدادات واسمح بيها."))
                    .setPositiveButton(Localizer.translate("الإعدادات"), new DialogClickAction(this, 1));
        }
        d.show();
    }

    // ---- DialogClickAction ----

    /** Stops the role's service. */
    public static void onConfirmDialog(MainActivity a, DialogInterface d, int which) {
        // The pref is also cleared here because the service's onDestroy runs later, so the refresh
        // below already shows the service as stopped.
        a.stopService(new Intent(a, serviceClass(a)));
        GuardHelper.setRunning(a, false);
        GuardHelper.logEvent(a, serviceState(isReceiver(a), false));
        refreshUi(a);
    }

    public static void onSettingsDialog(MainActivity a, DialogInterface d, int which) {
        // Opens this app's system details page, where blocked permissions can be allowed.
        a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName())));
    }

    public static void onRetryDialog(MainActivity a, DialogInterface d, int which) {
        a.handler.post(new MainActionRunnable(a, 2));
    }

    public static void onLaterDialog(MainActivity a, DialogInterface d, int which) {
        GuardHelper.logEvent(a, Localizer.translate("الأذونات اترفضت"));
        d.dismiss();
    }

    public static void onAcceptDialog(MainActivity a, DialogInterface d, int which) {
        // Stored so the consent dialog is not shown again on later starts.
        GuardHelper.prefs(a).edit().putBoolean("perm_accepted", true).apply();
        a.handler.post(new MainActionRunnable(a, 4));
    }
}
