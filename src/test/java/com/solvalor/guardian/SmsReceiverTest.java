/*
 * Drives SmsReceiver with the PDUs Sms.deliver builds, on a phone set up in the receiver role, and
 * checks what follows. An alert from the monitored number opens IncomingAlertActivity exactly
 * once, showing its kind and time and keeping its map link. The incoming screen does its geocoder
 * lookup on a thread other than the main one. An alert from any other number starts no screen and
 * is written to the log.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests look for 10:05 from TIME on the incoming screen, the MAP link in "in_link", and
     * q=30.1,31.2 printed to five decimals under the address.
     */
    static final String ALERT = "#HARIS#\nINC:Iabc-0\nKIND:crash\nTIME:2026-12-24 10:05\nMAP:https://maps.google.com/?q=30.1,31.2\nNAME:Ali";

    /**
     * Runs before each test. The tests send from +201002222222, so the receiver must match that
     * number to the local 01002222222 under country code 20 to accept the alert.
     */
    @Before public void receiver() {
        GuardHelper.prefs(app).edit().putString("role", "receiver").putString("country_code", "20")
                .putString("monitored", "01002222222").apply();
    }

    @Test
    public void alertFromPairedPhoneOpensIncomingScreenOnce() {
        Sms.deliver(app, "+201002222222", ALERT);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingAlertActivity.class.getName(), open.getComponent().getClassName());
        IncomingAlertActivity screen = Robolectric.buildActivity(IncomingAlertActivity.class, open).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.inKind)).getText() + " " + ((TextView) screen.findViewById(R.id.inTime)).getText();
        assertTrue(shown, shown.contains(GuardHelper.alertKindLabel("crash")) && shown.contains("10:05"));
        assertEquals("https://maps.google.com/?q=30.1,31.2", GuardHelper.prefs(app).getString("in_link", ""));

        Sms.deliver(app, "+201002222222", ALERT);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A geocoder that names the thread that asked it. */
    @Implements(Geocoder.class)
    public static class AskedGeocoder {
        static Thread asker;
        static final CountDownLatch asked = new CountDownLatch(1);
        /**
         * Records the calling thread and opens the latch before it returns one fixed address, so
         * the test can wait for the lookup and also check which thread made it.
         */
        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) {
            asker = Thread.currentThread();
            asked.countDown();
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "Tahrir Square");
            return Collections.singletonList(a);
        }
    }

    @Test @Config(shadows = AskedGeocoder.class)
    public void incomingScreenLooksUpTheAddressOffTheMainThread() throws Exception {
        Sms.deliver(app, "+201002222222", ALERT);
        IncomingAlertActivity screen = Robolectric.buildActivity(IncomingAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView where = screen.findViewById(R.id.inWhere);
        assertTrue(AskedGeocoder.asked.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), AskedGeocoder.asker);
        // Joining makes sure the lookup thread has finished. idle() then runs the work queued on
        // the main looper, after which the where field holds the address line and the coordinates.
        AskedGeocoder.asker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tahrir Square\n30.10000, 31.20000", where.getText().toString());
    }

    @Test
    public void alertFromUnknownNumberIsRejected() {
        Sms.deliver(app, "+201009999999", ALERT);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The log gives the sender in local form: +201009999999 under country code 20 appears as
        // 01009999999.
        assertTrue(GuardHelper.prefs(app).getString("log", "").contains("01009999999"));
    }
}
