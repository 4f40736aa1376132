/*
 * Pairs from the receiver's side. It asks for a new code for the user's number, reads the
 * six-digit code from the SMS that was sent, and delivers a link reply carrying that code. It then
 * checks that the user appears in the watched list and among the monitored numbers.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    @Test
    public void sentCodeIsAcceptedWhenTheOtherPhoneConfirmsIt() {
        Sms.simReady();
        // The activity is built without setup, so the role, country code and profile are stored
        // before onCreate runs.
        ActivityController<PairingActivity> c = Robolectric.buildActivity(PairingActivity.class);
        PairingActivity a = c.get();
        GuardHelper.prefs(a).edit().putString("role", "receiver").putString("country_code", "20").apply();
        GuardHelper.setMyName(a, "Son");
        GuardHelper.setMyPhone(a, "01002222222");
        c.setup();

        a.findViewById(R.id.paNewCode).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("01001111111");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog button finish, so the SMS is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        String sms = Sms.lastSent();
        Matcher m = Pattern.compile("CODE:(\\d{6})").matcher(sms);
        assertTrue(sms, m.find());

        // The reply arrives from the international form of the number. The watched list shows the
        // PHONE field as written in the message.
        Sms.deliver(a, "+201001111111", "#HARIS-LINK#\nCODE:" + m.group(1) + "\nNAME:Father\nPHONE:01001111111");
        // Pausing and resuming makes the screen rebuild its watched list from the stored pairing.
        c.pause().resume();
        String watched = ((TextView) a.findViewById(R.id.paWatched)).getText().toString();
        assertTrue(watched, watched.contains("Father - 01001111111"));
        assertEquals(1, GuardHelper.getMonitoredNumbers(a).size());
    }
}
