/*
 * Builds the settings screen in code as one scrolling column, and the role read at start decides
 * which parts it gets: a sender gets emergency numbers, crash sensitivity, countdown and test
 * alert, and a receiver gets watched numbers and alert sound. Clicks, text edits, radio and seek
 * bar changes reach the static handlers below through the app.alerts listener and task classes,
 * which get a numeric code and this activity. Most handlers write straight to GuardHelper.prefs,
 * so there is no separate save step except for own name and phone. The listKey field is shared
 * state that tells the contact handlers which stored list to read and write, and a background poll
 * in onResume fills the waitingAlerts counter shown in the status.
 */
package com.solvalor.guardian;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.alerts.ConfirmClickListener;
import app.alerts.GuardHelper;
import app.alerts.Localizer;
import app.alerts.RunnableTextWatcher;
import app.alerts.SettingsAlertForwarder;
import app.alerts.SettingsButtonTask;
import app.alerts.SettingsCheckedListener;
import app.alerts.SettingsClickListener;
import app.alerts.SettingsConfirmListener;
import app.alerts.SettingsSeekBarListener;
import app.alerts.SettingsTask;

/**
 * Settings: own name and phone, country code, contact lists (emergency numbers and watchers for
 * the user, watched numbers for the receiver), crash sensitivity and mode, countdown seconds,
 * cloud upload, alert sound, countdown preview and test alert, language, pairing, role,
 * permissions, battery optimisation and support.
 */
public class SettingsActivity extends Activity {
    /**
     * Request code for the ringtone picker; onActivityResult ignores every other code.
     */
    static final int REQ_SOUND = 31;
    static final int REQ_PERMS = 32;
    /**
     * Countdown choices cycled by onCountdownSecondsChanged, in ascending order, which that search
     * relies on.
     */
    static final int[] SECONDS = {10, 15, 20, 30, 45, 60};
    /** Alerts waiting in the cloud for this phone, counted by the last status check. */
    static volatile int waitingAlerts;

    /**
     * Main-thread handler, so background threads and delayed countdown ticks can post view updates
     * safely onto the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    EditText name, phone, country;
    TextView contacts, status, sound, pairing, sensLabel;
    Button save, seconds, test;
    LinearLayout emergencyActions;
    /** The list the add and remove buttons work on: emergency_list, watchers or monitored. */
    String listKey;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Localizer.applyContextLanguage(this);
        setTitle(Localizer.translate("الإعدادات"));
        // Any stored role other than "receiver", missing included, builds the sender layout.
        boolean receiver = "receiver".equals(GuardHelper.getRole(this));
        listKey = receiver ? "monitored" : "emergency_list";
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);

        label(page, "بياناتك");
        name = field(page, "الاسم", GuardHelper.getMyName(this));
        phone = field(page, "رقم التليفون", GuardHelper.getMyPhone(this));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // An empty string is shown when no country code has been stored yet.
        country = field(page, "كود الدولة", GuardHelper.prefs(this).getString("country_code", ""));
        country.setInputType(InputType.TYPE_CLASS_NUMBER);
        button(page, "اختار الدولة", v -> pickCountry());
        save = button(page, "حفظ", new SettingsClickListener(this, 2));

        label(page, receiver ? "مين اللي بتتابعه؟" : "أرقام الطوارئ");
        // Empty label that holds the contact list text written by refreshContacts.
        contacts = label(page, "");
        if (!receiver) button(page, "أرقام الطوارئ / المتابعين", new SettingsClickListener(this, 0));
        button(page, "إضافة رقم", new SettingsClickListener(this, 4));
        button(page, "حذف رقم", new SettingsClickListener(this, 5));

        if (!receiver) {
            label(page, "حساسية الخبطة");
            sensLabel = label(page, "");
            SeekBar sens = new SeekBar(this);
            sens.setMax(100);
            // Progress is set before the listener is attached, so restoring the stored value
            // (default 50, range 0 to 100) does not fire the change listener.
            sens.setProgress(GuardHelper.prefs(this).getInt("sensitivity", 50));
            sens.setOnSeekBarChangeListener(new SettingsSeekBarListener(this));
            page.addView(sens);
            // Fills sensLabel, which must already exist, and writes the current value back to
            // prefs.
            updateSens(sens.getProgress());
            // Index 0 (shake and knock) is checked when shake_enabled is true or missing;
            // onSensitivityModeChanged maps index 0 back to true.
            RadioGroup mode = radio(page, GuardHelper.prefs(this).getBoolean("shake_enabled", true) ? 0 : 1,
                    "الخبطة والهز ٣ مرات", "الخبطة بس");
            mode.setOnCheckedChangeListener(new SettingsCheckedListener(this, 1));
            // Label left empty here; onResume writes the current countdown seconds into it.
            seconds = button(page, "", new SettingsClickListener(this, 10));
            RadioGroup upload = radio(page, GuardHelper.prefs(this).getBoolean("auto_upload", true) ? 0 : 1,
                    "ابعت الإنذار على السحابة كمان", "رسايل SMS بس");
            upload.setOnCheckedChangeListener(new SettingsCheckedListener(this, 0));
            button(page, "إجراءات الطوارئ", new SettingsClickListener(this, 1));
            // Holds the countdown preview and test alert buttons, hidden until
            // onEmergencyActionsExpandedChanged toggles it.
            emergencyActions = new LinearLayout(this);
            emergencyActions.setOrientation(LinearLayout.VERTICAL);
            emergencyActions.setVisibility(View.GONE);
            page.addView(emergencyActions);
            button(emergencyActions, "جرب العد التنازلي", new SettingsClickListener(this, 9));
            test = button(emergencyActions, "ابعت رسالة تجربة", new SettingsClickListener(this, 15));
        } else {
            label(page, "صوت التنبيه");
            // Empty until refreshSound fills it; stays null for senders, which is why refreshSound
            // checks for null.
            sound = label(page, "");
            button(page, "اختار الصوت", new SettingsClickListener(this, 7));
            button(page, "جرب الصوت", new SettingsClickListener(this, 6));
        }
        CheckBox data = new CheckBox(this);
        data.setText(Localizer.translate("نبهني لو بيانات الموبايل مقفولة"));
        data.setChecked(GuardHelper.prefs(this).getBoolean("mobile_data_notice", true));
        data.setOnClickListener(new SettingsClickListener(this, 3));
        page.addView(data);

        label(page, "الحالة");
        status = label(page, "");
        pairing = label(page, "");
        button(page, "التربيط", v -> startActivity(new Intent(this, PairingActivity.class)));
        button(page, "تغيير الدور", v -> startActivity(new Intent(this, RoleActivity.class)));
        button(page, "اللغة", new SettingsClickListener(this, 8));
        button(page, "الأذونات", new SettingsClickListener(this, 11));
        button(page, "توفير البطارية", new SettingsClickListener(this, 12));
        button(page, "الدعم على واتساب", new SettingsClickListener(this, 13));
        button(page, "رجوع", new SettingsClickListener(this, 14));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // Watchers are attached only after field() has set the stored text, so loading the values
        // does not enable Save or rewrite the country code.
        country.addTextChangedListener(new RunnableTextWatcher(new SettingsTask(this, 0)));
        name.addTextChangedListener(new RunnableTextWatcher(new SettingsTask(this, 1)));
        phone.addTextChangedListener(new RunnableTextWatcher(new SettingsTask(this, 1)));
        // Save starts disabled and is enabled by the first edit of name or phone.
        save.setEnabled(false);
        Localizer.translateView(getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the four refresh tasks each time the screen comes back, so changes made in pairing,
        // role or language screens show up.
        new SettingsTask(this, 2).run();
        new SettingsTask(this, 3).run();
        new SettingsTask(this, 4).run();
        new SettingsTask(this, 5).run();
        if (seconds != null) seconds.setText(Localizer.formatTranslated("العد التنازلي: %1$d ثانية", countdownSeconds(this)));
        // The cloud poll runs on its own thread; it zeroes the counter, lets
        // SettingsAlertForwarder increment it once per alert, then posts task 3 back to the main
        // thread so the status is redrawn with the final count.
        new Thread(() -> {
            waitingAlerts = 0;
            GuardHelper.pollAlerts(this, new SettingsAlertForwarder());
            handler.post(new SettingsTask(this, 3));
        }).start();
    }

    /**
     * Adds a translated text line with small top and bottom padding to the given column and
     * returns it for later updates.
     */
    private TextView label(LinearLayout page, String text) {
        TextView t = new TextView(this);
        t.setText(Localizer.translate(text));
        t.setPadding(0, 12, 0, 4);
        page.addView(t);
        return t;
    }

    private EditText field(LinearLayout page, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(Localizer.translate(hint));
        e.setText(value);
        page.addView(e);
        return e;
    }

    private Button button(LinearLayout page, String text, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(Localizer.translate(text));
        b.setOnClickListener(l);
        page.addView(b);
        return b;
    }

    /**
     * Builds a radio group with one button per option and checks the one at index checked; ids are
     * generated so check() and findViewById can find the buttons later.
     */
    private RadioGroup radio(LinearLayout page, int checked, String... options) {
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < options.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setId(View.generateViewId());
            r.setText(Localizer.translate(options[i]));
            g.addView(r);
            if (i == checked) g.check(r.getId());
        }
        page.addView(g);
        return g;
    }

    /**
     * Stored countdown length in seconds, 30 when not yet set.
     */
    static int countdownSeconds(SettingsActivity a) {
        return GuardHelper.prefs(a).getInt("countdown_seconds", 30);
    }

    /**
     * The emergency list is read through GuardHelper.getEmergencyList, and the watchers and
     * monitored lists straight from prefs; all are parsed into one number per entry.
     */
    ArrayList<String> currentList() {
        return GuardHelper.parsePhoneList("emergency_list".equals(listKey) ? GuardHelper.getEmergencyList(this)
                : GuardHelper.prefs(this).getString(listKey, ""));
    }

    void saveList(ArrayList<String> list) {
        // Stores the list under listKey with one number per line; an empty list stores an empty
        // string.
        GuardHelper.prefs(this).edit().putString(listKey, String.join("\n", list)).apply();
    }

    private void pickCountry() {
        String[][] countries = GuardHelper.COUNTRIES;
        String[] names = new String[countries.length];
        boolean en = "en".equals(Localizer.currentLanguage);
        // Each row shows the English name (column 3) or the local name (column 2), then "+" and
        // the dialling code from column 1; runPickCountry uses the same row index.
        for (int i = 0; i < countries.length; i++) names[i] = (en ? countries[i][3] : countries[i][2]) + " +" + countries[i][1];
        new AlertDialog.Builder(this).setTitle(Localizer.translate("اختار الدولة"))
                .setItems(names, new ConfirmClickListener(this, countries, 2)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request leaves the stored sound unchanged.
        if (requestCode != REQ_SOUND || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI is stored as an empty string, which refreshSound and onTestSoundClick
        // treat as the built-in siren.
        GuardHelper.prefs(this).edit().putString("alert_sound", uri == null ? "" : uri.toString()).apply();
        new SettingsTask(this, 4).run();
    }

    // ---- SettingsClickListener ----

    /** Switches the contact editor between the emergency numbers and the watchers. */
    public static void onQuickWatcherSelectionChanged(SettingsActivity a, View v) {
        // Only flips between the emergency and watcher lists, so receivers, whose key is
        // monitored, never reach this toggle.
        a.listKey = "emergency_list".equals(a.listKey) ? "watchers" : "emergency_list";
        refreshContacts(a);
    }

    public static void onEmergencyActionsExpandedChanged(SettingsActivity a, View v) {
        a.emergencyActions.setVisibility(a.emergencyActions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Saves own name and phone only when both are given; the phone needs at least one digit and is
     * stored in GuardHelper.formatPhone form.
     */
    public static void onSaveClick(SettingsActivity a, View v) {
        String n = a.name.getText().toString().trim();
        String p = a.phone.getText().toString().trim();
        if (n.isEmpty()) { toast(a, "اكتب اسمك الأول"); return; }
        if (GuardHelper.digitsOnly(p).isEmpty()) { toast(a, "اكتب رقم تليفونك"); return; }
        GuardHelper.setMyName(a, n);
        GuardHelper.setMyPhone(a, GuardHelper.formatPhone(p));
        GuardHelper.logEvent(a, Localizer.translate("اتحفظت بياناتي: ") + n);
        // Save is disabled again until the next edit of name or phone.
        a.save.setEnabled(false);
        toast(a, "اتحفظ");
    }

    public static void onMobileDataNoticeChanged(SettingsActivity a, View v) {
        GuardHelper.prefs(a).edit().putBoolean("mobile_data_notice", ((CheckBox) v).isChecked()).apply();
    }

    public static void onAddContactClick(SettingsActivity a, View v) {
        editContact(a, "");
    }

    /**
     * Opens an add or edit dialog; an empty old value means a new number, otherwise the phone
     * field is prefilled with old so onContactEdited can find and replace that entry.
     */
    static void editContact(SettingsActivity a, String old) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText nameInput = a.field(box, "الاسم", "");
        EditText valueInput = a.field(box, "رقم التليفون", old);
        valueInput.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(a).setTitle(Localizer.translate(old.isEmpty() ? "إضافة رقم" : "تعديل رقم")).setView(box)
                .setPositiveButton(Localizer.translate("حفظ"), new SettingsConfirmListener(nameInput, valueInput, a.contacts, a, a.listKey, old))
                .setNegativeButton(Localizer.translate("إلغاء"), null).show();
    }

    public static void onRemoveContactClick(SettingsActivity a, View v) {
        // The list is read once here and that same copy is edited by index when a row is picked,
        // so the index matches the shown rows.
        ArrayList<String> list = a.currentList();
        if (list.isEmpty()) { toast(a, "مفيش أرقام"); return; }
        new AlertDialog.Builder(a).setTitle(Localizer.translate("حذف رقم"))
                .setItems(list.toArray(new String[0]), (d, which) -> {
                    list.remove(which);
                    a.saveList(list);
                    refreshContacts(a);
                }).show();
    }

    public static void onTestSoundClick(SettingsActivity a, View v) {
        String s = GuardHelper.prefs(a).getString("alert_sound", "");
        try {
            // With no stored sound the bundled siren plays; MediaPlayer.create returns null when
            // the source cannot be prepared, which is handled below.
            MediaPlayer mp = s.isEmpty() ? MediaPlayer.create(a, R.raw.siren) : MediaPlayer.create(a, Uri.parse(s));
            if (mp == null) { toast(a, "مقدرتش أشغل الصوت"); return; }
            // The player is released on completion, so each test play frees its own player.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            toast(a, "مقدرتش أشغل الصوت");
        }
    }

    public static void onPickSoundClick(SettingsActivity a, View v) {
        // Opens the system picker limited to alarm sounds; the result arrives in onActivityResult
        // under REQ_SOUND.
        a.startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM), REQ_SOUND);
    }

    public static void onLanguageClick(SettingsActivity a, View v) {
        a.startActivity(new Intent(a, LanguageActivity.class));
    }

    /** Shows how long the countdown lasts, counting it down in a dialog; nothing is sent. */
    public static void runCountdownPreview(SettingsActivity a, View v) {
        AlertDialog d = new AlertDialog.Builder(a).setTitle(Localizer.translate("حادث محتمل"))
                .setMessage(GuardHelper.formatDuration(countdownSeconds(a)))
                .setPositiveButton(Localizer.translate("أنا بخير"), null).show();
        // A one-element array so the anonymous Runnable can change the remaining count.
        final int[] left = {countdownSeconds(a)};
        a.handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Closing the dialog with its button stops the ticks, since the next tick sees it
                // hidden.
                if (!d.isShowing()) return;
                // Example with 30 seconds: the dialog shows 30, then 29 after one second, down to
                // 1 after 29 seconds, and closes at the 30th tick.
                if (--left[0] <= 0) { d.dismiss(); return; }
                d.setMessage(GuardHelper.formatDuration(left[0]));
                a.handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public static void onCountdownSecondsChanged(SettingsActivity a, View v) {
        int cur = countdownSeconds(a);
        int next = SECONDS[0];
        // Picks the first choice above the stored value and wraps to the smallest; 30 becomes 45,
        // 60 becomes 10, and a stored 25 becomes 30.
        for (int s : SECONDS) if (s > cur) { next = s; break; }
        GuardHelper.prefs(a).edit().putInt("countdown_seconds", next).apply();
        ((Button) v).setText(Localizer.formatTranslated("العد التنازلي: %1$d ثانية", next));
    }

    public static void onPermissionsClick(SettingsActivity a, View v) {
        a.requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, REQ_PERMS);
    }

    public static void onBatteryClick(SettingsActivity a, View v) {
        try {
            // Asks directly to exempt this package from battery optimisation; if no activity takes
            // that request, the general optimisation settings list opens instead.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static void onSupportClick(SettingsActivity a, View v) {
        String r = GuardHelper.sendWhatsapp(a, GuardHelper.getPayWallet(a),
                Localizer.translate("محتاج مساعدة في تطبيق الحارس. رقمي: ") + GuardHelper.getMyPhone(a));
        GuardHelper.logEvent(a, Localizer.translate("واتساب: ") + r);
    }

    public static void onBackClick(SettingsActivity a, View v) {
        a.finish();
    }

    /** Sends a test alert to one chosen recipient, by SMS and to the cloud, and keeps the result. */
    public static void pickFallTestRecipient(SettingsActivity a, View v) {
        // An empty list stops here with a toast, before any dialog or thread starts.
        ArrayList<String> to = GuardHelper.getAllRecipients(a);
        if (to.isEmpty()) { toast(a, "مفيش رقم طوارئ متسجل. افتح الإعدادات."); return; }
        new AlertDialog.Builder(a).setTitle(Localizer.translate("ابعت رسالة تجربة"))
                .setItems(to.toArray(new String[0]), (d, which) -> {
                    String phone = to.get(which);
                    // Marks the button as sending on the main thread before the network work
                    // starts.
                    a.handler.post(new SettingsButtonTask(a, a.test, 0));
                    // SMS and cloud upload run off the main thread; both are attempted even when
                    // one fails.
                    new Thread(() -> {
                        long at = System.currentTimeMillis();
                        String id = GuardHelper.makeIncidentId(at, 0);
                        String time = GuardHelper.currentTimestamp();
                        boolean sms = GuardHelper.sendSms(a, phone, GuardHelper.buildAlertMessage(id, "test", "", time,
                                GuardHelper.alertKindLabel("test"), -1, GuardHelper.getMyName(a)));
                        boolean cloud = GuardHelper.uploadAlert(a, id, "test", time, "", 0, 0, false, 0f, 0L, phone);
                        // The result line records the recipient and a tick or cross for each
                        // channel.
                        GuardHelper.setTestResult(a, phone + ": SMS " + (sms ? "✓" : "✗") + " - " + Localizer.translate("السحابة") + " " + (cloud ? "✓" : "✗"));
                        // Posted only after the result is stored, so the button comes back and the
                        // result toast appears when both sends are done.
                        a.handler.post(new SettingsButtonTask(a, a.test, 1));
                    }).start();
                }).show();
    }

    // ---- SettingsTask ----

    public static void onCustomPhoneCountryChanged(SettingsActivity a) {
        // Keeps only digits, so typing "+20" stores "20"; runs on every edit of the country field.
        String d = GuardHelper.digitsOnly(a.country.getText().toString());
        GuardHelper.prefs(a).edit().putString("country_code", d).apply();
    }

    public static void onSettingsFieldChanged(SettingsActivity a) {
        a.save.setEnabled(true);
    }

    public static void refreshContacts(SettingsActivity a) {
        ArrayList<String> list = a.currentList();
        // The heading follows listKey: watchers, monitored numbers, or emergency numbers
        // otherwise.
        String title = Localizer.translate("watchers".equals(a.listKey) ? "المتابعين" : "monitored".equals(a.listKey) ? "مين اللي بتتابعه؟" : "أرقام الطوارئ");
        a.contacts.setText(title + " (" + list.size() + ")\n" + String.join("\n", list));
    }

    public static void refreshStatus(SettingsActivity a) {
        // First line is the service state for the current role, second the cloud state with the
        // alert count from the last poll.
        a.status.setText(MainActivity.serviceState(MainActivity.isReceiver(a), MainActivity.isRunning(a)) + "\n"
                + AlertWatchService.cloudState(a, waitingAlerts));
    }

    public static void refreshSound(SettingsActivity a) {
        if (a.sound == null) return;
        String s = GuardHelper.prefs(a).getString("alert_sound", "");
        a.sound.setText(s.isEmpty() ? Localizer.translate("صوت الإنذار الأساسي") : s);
    }

    public static void refreshPairing(SettingsActivity a) {
        // Followers are counted without this phone; watched numbers are parsed from the stored
        // watched value.
        int followers = GuardHelper.getFollowersExcludingSelf(a).size();
        int watched = GuardHelper.parseFollowers(GuardHelper.getWatched(a)).size();
        a.pairing.setText(Localizer.formatTranslated("المتابعين: %1$d - اللي بتتابعهم: %2$d", followers, watched));
    }

    // ---- SettingsCheckedListener / SettingsSeekBarListener ----

    public static void onAutoUploadChanged(SettingsActivity a, RadioGroup g, int checkedId) {
        // Index 0 is the cloud-and-SMS option, so true means upload as well; index 1 means SMS
        // only.
        boolean on = g.indexOfChild(g.findViewById(checkedId)) == 0;
        GuardHelper.prefs(a).edit().putBoolean("auto_upload", on).apply();
    }

    public static void onSensitivityModeChanged(SettingsActivity a, RadioGroup g, int checkedId) {
        boolean shake = g.indexOfChild(g.findViewById(checkedId)) == 0;
        GuardHelper.prefs(a).edit().putBoolean("shake_enabled", shake).apply();
    }

    /**
     * Saves the seek bar value on every call and shows it as a percentage.
     */
    public void updateSens(int progress) {
        GuardHelper.prefs(this).edit().putInt("sensitivity", progress).apply();
        sensLabel.setText(Localizer.formatTranslated("الحساسية: %1$d%%", progress));
    }

    // ---- dialogs ----

    /** Saves an added or edited number in the list named by key; an empty number is refused. */
    public static void onContactEdited(SettingsActivity a, TextView label, String key, String value, EditText nameInput,
            EditText valueInput, DialogInterface d, int which) {
        // The number must hold at least one digit; otherwise the dialog shows a toast and nothing
        // is stored.
        String number = valueInput.getText().toString().trim();
        if (GuardHelper.digitsOnly(number).isEmpty()) { toast(a, "اكتب رقم صحيح"); return; }
        ArrayList<String> list = a.currentList();
        // For a new number the old value is empty and normally not in the list, so the number is
        // appended; an edited number replaces its old entry in place.
        int at = list.indexOf(value);
        if (at >= 0) list.set(at, GuardHelper.formatPhone(number)); else list.add(GuardHelper.formatPhone(number));
        a.saveList(list);
        String who = nameInput.getText().toString().trim();
        // The typed name only goes into the event log and is not kept in the list.
        GuardHelper.logEvent(a, Localizer.translate("اتحفظ رقم: ") + (who.isEmpty() ? "" : who + " ") + number);
        refreshContacts(a);
    }

    public static void runPickCountry(SettingsActivity a, String[][] countries, DialogInterface d, int which) {
        // Setting the field also fires its text watcher, which stores the same digits again.
        a.country.setText(countries[which][1]);
        GuardHelper.prefs(a).edit().putString("country_code", countries[which][1]).apply();
    }

    // ---- SettingsButtonTask ----

    public static void markSending(SettingsActivity a, Button b) {
        b.setEnabled(false);
        b.setText(Localizer.translate("جاري الإرسال..."));
    }

    /**
     * Re-enables the test button, restores its label and shows the stored test_result for a long
     * toast.
     */
    public static void restoreButton(SettingsActivity a, Button b) {
        b.setEnabled(true);
        b.setText(Localizer.translate("ابعت رسالة تجربة"));
        Toast.makeText(a, GuardHelper.prefs(a).getString("test_result", ""), Toast.LENGTH_LONG).show();
    }

    // ---- SettingsAlertForwarder ----

    public static void handleAlert(String id, String from, String name, String kind, String time, String map,
            double lat, double lon, boolean approx, float acc, long fixAt) {
        // Every alert from the poll only adds one to the counter; its details are ignored here.
        waitingAlerts++;
    }

    static void toast(SettingsActivity a, String msg) {
        // Messages are translated before showing, like every label on this screen.
        Toast.makeText(a, Localizer.translate(msg), Toast.LENGTH_SHORT).show();
    }
}
