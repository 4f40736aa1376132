/*
 * Runs a lock-screen countdown before a distress alert is sent and, once it has gone out, a
 * sent-and-tracking screen, reading all of its state from static fields on GuardService. A
 * one-second poll re-renders while GuardService is counting down or has an active alert, and
 * finishes the activity as soon as neither flag holds; onResume starts the poll and onPause
 * removes it. The cancel button and the back key send a CANCEL or STOP_TRACKING action to
 * GuardService, and the call and WhatsApp buttons reach the first saved emergency contact.
 */
package com.solvalor.guardian;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.ActivityWindowHelper;
import app.alerts.GuardHelper;
import app.alerts.Localizer;

public class CountdownActivity extends Activity {
    private TextView count, title, status;
    private Button btnCancel, btnCall, btnWhatsapp;
    /**
     * Bound to the main looper so the poll's render calls touch the views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Renders before deciding, so the screen always shows the latest state; when both flags have
     * cleared, the activity finishes after that final render.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            render();
            if (GuardService.countingDown || GuardService.alertActive) handler.postDelayed(this, 1000);
            else finish();
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));
        setContentView(R.layout.activity_countdown);
        Localizer.translateView(findViewById(android.R.id.content));
        setTitle(Localizer.translate(String.valueOf(getTitle())));
        // On API 27 and later the helper sets the lock-screen and wake behaviour; older versions
        // get the matching window flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityWindowHelper.showWhenLocked(this);
            ActivityWindowHelper.turnScreenOn(this);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Added on every version, so the screen stays lit for the whole countdown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        count = findViewById(R.id.count);
        title = findViewById(R.id.title);
        status = findViewById(R.id.status);
        btnCancel = findViewById(R.id.btnCancel);
        btnCall = findViewById(R.id.btnCall);
        btnWhatsapp = findViewById(R.id.btnWhatsapp);

        // While counting down the button cancels the pending alert; after the alert has been sent
        // the same button stops tracking instead. The screen closes in both cases.
        btnCancel.setOnClickListener(v -> cancelNow());
        btnCall.setOnClickListener(v -> callNow());
        btnWhatsapp.setOnClickListener(v -> whatsappNow());
        // The first render fills the views right away, before onResume posts the first poll tick.
        render();
    }

    public void cancelNow() {
            if (GuardService.countingDown) {
                startService(new Intent(this, GuardService.class).setAction(GuardService.ACTION_CANCEL));
            } else {
               startService(new Intent(this, GuardService.class).setAction(GuardService.ACTION_STOP_TRACKING));
            }
            finish();
    }


    /**
     * Picks one of three text sets: fall-mode countdown, other countdown, or alert already sent.
     * The call and WhatsApp buttons are enabled only when the first emergency number is non-blank
     * after trimming.
     */
    public final void render() {
        if (GuardService.countingDown) {
            count.setText(GuardHelper.formatDuration(GuardService.countdownSeconds));
            if (GuardService.fallMode) {
                title.setText(Localizer.translate("إنت بخير؟"));
                status.setText(Localizer.translate("لو مش رديت، هيتبعت إنذار بالموقع خلال الثواني دي"));
                btnCancel.setText(Localizer.translate("أنا بخير"));
            } else {
                title.setText(Localizer.translate("حادث محتمل"));
                status.setText(Localizer.translate("هتبعت استغاثة بالموقع خلال الثواني دي"));
                btnCancel.setText(Localizer.translate("أنا بخير - إلغاء"));
            }
        } else {
            title.setText(Localizer.translate("اتبعتت الاستغاثة"));
            count.setText("✓");
            // The last send summary from GuardService is shown when non-empty; otherwise a fixed
            // sent-and-tracking text is used.
            String sf = GuardService.lastSentSummary;
            status.setText(sf != null && !sf.isEmpty()
                    ? sf + Localizer.translate(" - التتبع شغال")
                    : Localizer.translate("اتبعتت الاستغاثة - التتبع شغال"));
            btnCancel.setText(Localizer.translate("إغلاق وإيقاف التتبع"));
        }
        boolean hasContact = !GuardHelper.getEmergencyPhone(this).trim().isEmpty();
        btnCall.setEnabled(hasContact);
        btnWhatsapp.setEnabled(hasContact);
    }

    public void callNow() {
        String number = GuardHelper.getEmergencyPhone(this);
        Intent dial = GuardHelper.buildDialIntent(number);
        // A null intent means GuardHelper produced no dial intent for the number, so the user is
        // pointed to the settings and nothing is logged.
        if (dial == null) {
            Toast.makeText(this, Localizer.translate("مفيش رقم طوارئ متسجل. افتح الإعدادات."), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivity(dial);
            GuardHelper.logEvent(this, Localizer.translate("المستخدم فتح لوحة الاتصال على ") + number);
        } catch (Exception e) {
            Toast.makeText(this, Localizer.translate("مقدرتش أفتح لوحة الاتصال"), Toast.LENGTH_LONG).show();
            GuardHelper.logEvent(this, Localizer.translate("فشل فتح لوحة الاتصال: ") + e);
        }
    }

    public void whatsappNow() {
        String number = GuardHelper.getEmergencyPhone(this);
        // A blank or whitespace-only number stops here with the same settings hint as callNow.
        if (number.trim().isEmpty()) {
            Toast.makeText(this, Localizer.translate("مفيش رقم طوارئ متسجل. افتح الإعدادات."), Toast.LENGTH_LONG).show();
            return;
        }
        String msg = Localizer.translate("استغاثة من تطبيق الحارس");
        // The message carries the last map link held by GuardService and the current timestamp;
        // the result of the send is only logged, not shown.
        String text = GuardHelper.buildSosMessage(GuardService.lastMapLink, msg, GuardHelper.currentTimestamp(), -1L);
        String result = GuardHelper.sendWhatsapp(this, number, text);
        GuardHelper.logEvent(this, Localizer.translate("واتساب: ") + result);
    }

    @Override public void onResume() {
        super.onResume();
        // If neither flag is set on resume, the alert is already over, so the activity closes
        // instead of showing a stale screen.
        if (GuardService.countingDown || GuardService.alertActive) {
            handler.post(poll);
        } else finish();
    }

    @Override public void onPause() { super.onPause(); handler.removeCallbacks(poll); }

    /**
     * Back cancels only during the countdown; once the alert has been sent it just closes the
     * screen and leaves tracking running.
     */
    @Override public void onBackPressed() {
        if (GuardService.countingDown) {
            startService(new Intent(this, GuardService.class).setAction(GuardService.ACTION_CANCEL));
        }
        finish();
    }
}
