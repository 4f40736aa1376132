/*
 * Drives GuardService under Robolectric with made-up accelerometer readings and checks three
 * things: when it starts a countdown, what the countdown leads to, and how it is cancelled. Before
 * each test, start stores a user role, two emergency numbers and a ten-second countdown, sets a
 * name and phone, registers a shadow accelerometer and starts the service. The feed helper
 * advances the shared clock t, so successive calls form one continuous timeline within a test.
 * Outcomes are read from GuardService's static flags, from the Sms helper and, for a completed
 * alert, from documents collected by CloudStandIn.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import app.alerts.GuardHelper;
import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
    /**
     * Standard gravity in m/s², so every magnitude passed to feed is a multiple of g.
     */
    static final float G = SensorManager.GRAVITY_EARTH;
    Application app = RuntimeEnvironment.getApplication();
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ServiceController<GuardService> service;
    /**
     * Simulated time in milliseconds. It is shared by every feed call in a test and never rewound,
     * so the service always sees increasing timestamps.
     */
    long t;

    @Before public void start() {
        Sms.simReady();
        // The two newline-separated numbers are what makes the later summary read "2/2". The
        // ten-second countdown is why idling for 11 seconds runs past its end.
        GuardHelper.prefs(app).edit().putString("role", "user").putString("country_code", "20")
                .putString("emergency_list", "01002222222\n01003333333").putInt("countdown_seconds", 10).apply();
        GuardHelper.setMyName(app, "Ali");
        GuardHelper.setMyPhone(app, "01001111111");
        // The accelerometer is added before the service is created, so it is already present when
        // the service starts.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(acc);
        service = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
    }

    @After public void stop() { service.destroy(); }

    /** Readings of magnitude g (in units of G) every 50 ms for the given time. */
    void feed(float g, long ms) {
        // Sends one reading every 50 ms until ms has elapsed. For example, feed(1f, 1500) starting
        // at t = 50 sends 30 readings at 50, 100, …, 1500 and leaves t at 1550. Timestamps are
        // converted to nanoseconds.
        for (long end = t + ms; t < end; t += 50) {
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0, 0, g * G}).setTimestamp(t * 1_000_000L).build());
        }
    }

    /**
     * One 9 g spike followed by 1.5 s of lying still at 1 g: the pattern these tests expect to
     * start a countdown in fall mode.
     */
    void crash() { feed(9f, 50); feed(1f, 1500); }

    String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started, so the assertion reports a mismatch instead
        // of throwing.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void crashCountsDownThenSendsToEveryRecipient() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        try {
            crash();
            assertTrue(GuardService.countingDown && GuardService.fallMode);
            assertEquals(CountdownActivity.class.getName(), started());
            // Idles the main looper for 11 s, just past the ten-second countdown stored in start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertTrue(GuardService.alertActive);
            // The summary is also passed as the assertion message, so a failure shows what was
            // actually sent.
            assertTrue(GuardService.lastSentSummary, GuardService.lastSentSummary.endsWith("2/2"));
            assertTrue(Sms.lastSent().contains("#HARIS#\nINC:"));
            // The cloud documents arrive asynchronously, so this polls for up to 100 × 50 ms = 5 s
            // until two are present.
            for (int i = 0; i < 100 && cloud.documents.size() < 2; i++) Thread.sleep(50);
            assertEquals(2, cloud.documents.size());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void cancelFromTheCountdownScreenSendsNothing() {
        crash();
        CountdownActivity screen = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        // The countdown screen shows the stored ten seconds as "0:10".
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.count)).getText().toString());
        screen.findViewById(R.id.btnCall).performClick();
        // The call button dials the first number of the emergency list.
        assertEquals("tel:01002222222", shadowOf(screen).getNextStartedActivity().getData().toString());
        screen.findViewById(R.id.btnCancel).performClick();
        // The cancel button only records a service start in the shadow application. The test hands
        // that intent to the running controller itself.
        Intent cancel = shadowOf(app).getNextStartedService();
        service.withIntent(cancel).startCommand(0, 2);
        // Idling 15 s, well past the countdown, shows that nothing fires later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(GuardService.countingDown || GuardService.alertActive);
        assertNull(Sms.lastSent());
    }

    @Test
    public void detectionRules() {
        // A steady 1.3 g, like walking, must not trigger anything.
        feed(1.3f, 3000);                                  // walking: nothing
        // A spike followed by continued 1.6 g movement is not a crash, because no stillness
        // follows the hit.
        feed(9f, 50); feed(1.6f, 4000);                    // hit but the phone keeps moving: no crash
        assertFalse(GuardService.countingDown);
        // Three 3 g shakes about a second apart are too slow to count as a shake.
        feed(3f, 50); feed(1f, 1000); feed(3f, 50); feed(1f, 1000); feed(3f, 50); feed(1f, 200);  // shakes too slow
        assertFalse(GuardService.countingDown);
        // The sensitivity change takes effect on the already running service. At level 0, a 5 g
        // hit followed by stillness is ignored.
        GuardHelper.prefs(app).edit().putInt("sensitivity", 0).apply();
        feed(5f, 50); feed(1f, 1500);                      // 5 g is no crash at the lowest sensitivity
        assertFalse(GuardService.countingDown);
        GuardHelper.prefs(app).edit().putBoolean("shake_enabled", false).apply();
        // Three shakes 250 ms apart (a 50 ms reading plus 200 ms at rest) are ignored while shake
        // detection is off.
        for (int i = 0; i < 3; i++) { feed(3f, 50); feed(1f, 200); }
        assertFalse(GuardService.countingDown);
        GuardHelper.prefs(app).edit().putBoolean("shake_enabled", true).apply();
        for (int i = 0; i < 3; i++) { feed(3f, 50); feed(1f, 200); }
        // The same shakes with detection back on start a countdown that is not in fall mode, so
        // shake and fall alerts are told apart.
        assertTrue(GuardService.countingDown && !GuardService.fallMode);
    }
}
