/*
 * Checks SettingsActivity by finding views by type and visible text. It covers adding emergency
 * and watcher numbers, how detection settings are read by a newly created GuardService, and how a
 * ringtone picked by a receiver becomes the data source of the next incoming alert's siren.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.alerts.AlertPlayer;
import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for the first view that is an instance of type and, when text is
     * non-null, shows exactly that text. A non-null text needs a TextView subtype, because the
     * view is cast to TextView to compare. Returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Taps the add-number row, types into the EditText at child index 1 of the dialog's custom
     * view, confirms, and idles so the save runs.
     */
    static void addNumber(SettingsActivity a, String number) {
        find(a.getWindow().getDecorView(), TextView.class, "إضافة رقم").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText(number);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsAreSavedForSendingAndAnEmptyNumberIsRefused() {
        GuardHelper.prefs(app).edit().putString("role", "user").apply();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // An empty number is refused with a toast.
        addNumber(a, "");
        assertEquals("اكتب رقم صحيح", ShadowToast.getTextOfLatestToast());
        addNumber(a, "01002222222");
        // Tapping the emergency numbers / followers heading before the second add sends
        // 01003333333 to the watchers. Both numbers still count among all recipients.
        find(a.getWindow().getDecorView(), TextView.class, "أرقام الطوارئ / المتابعين").performClick();
        addNumber(a, "01003333333");
        assertEquals(2, GuardHelper.getAllRecipients(app).size());
        assertEquals("01003333333", GuardHelper.getWatchers(app));
    }

    @Test
    public void detectionSettingsAreUsedByTheService() {
        GuardHelper.prefs(app).edit().putString("role", "user").apply();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Moving the slider to 100 raises sensitivity, so the 4 g hit below counts as a crash.
        find(root, SeekBar.class, null).setProgress(100);
        // Tapping the 30-second countdown label moves it to the next value, which the service
        // later reads as 45.
        find(root, TextView.class, "العد التنازلي: 30 ثانية").performClick();
        // This option turns shake detection off, as the preference check shows.
        find(root, TextView.class, "الخبطة بس").performClick();
        assertEquals(false, GuardHelper.prefs(app).getBoolean("shake_enabled", true));

        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(acc);
        ServiceController<GuardService> s = Robolectric.buildService(GuardService.class).create();
        // One 4 g reading followed by 13 still readings at 1 g. Timestamps are i × 100 ms, so the
        // stillness lasts 1.3 s.
        float[] hitThenStill = {4f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
        for (int i = 0; i < hitThenStill.length; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(new float[]{0, 0, hitThenStill[i] * SensorManager.GRAVITY_EARTH}).setTimestamp(i * 100_000_000L).build());
        }
        assertTrue(GuardService.countingDown);
        // The newly created service reads the 45-second countdown chosen on the screen.
        assertEquals(45, GuardService.countdownSeconds);
        s.destroy();
    }

    @Test
    public void receiverSettingsShowTheWatchAndTheChosenSoundRingsTheNextAlert() {
        GuardHelper.prefs(app).edit().putString("role", "receiver").apply();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For a receiver, the status first reports that watching for alerts is stopped.
        assertTrue(a.status.getText().toString().startsWith("متابعة التنبيهات واقفة\n"));
        find(a.getWindow().getDecorView(), TextView.class, "اختار الصوت").performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picked URI comes back as the picker's result. The MediaInfo lets the shadow media
        // player prepare it with a 1000 ms duration and no preparation delay.
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        DataSource source = DataSource.toDataSource(app, chosen);
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Stores an incoming shake alert, so IncomingAlertActivity has an alert to show and sound.
        GuardHelper.saveIncomingAlert(app, "01001111111", "2026-12-24 10:05", "", "shake", "Is-0", "Son", 0, 0, false, 0f, 0L);
        AlertPlayer siren = Robolectric.buildActivity(IncomingAlertActivity.class).setup().get().siren;
        // The siren plays the chosen ringtone rather than another source.
        assertEquals(source, shadowOf(siren.player).getDataSource());
    }
}
