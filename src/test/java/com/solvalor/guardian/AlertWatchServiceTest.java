/*
 * Tests the receiver's alert service and the incoming alert screen. The first test uploads an
 * alert to the receiver, runs the service until the cloud document is gone, and checks that the
 * alert screen opens once with the sender and link stored; uploading the same id again must not
 * open it a second time. The second test saves an incoming alert, opens its screen and checks that
 * the siren is still active after 89 seconds and stops by 91 seconds.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import app.alerts.AlertPlayer;
import app.alerts.GuardHelper;
import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlertWatchServiceTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Uploads as the sender number, then switches own phone to the recipient so later polls run as
     * the receiver.
     */
    void upload(String id) {
        GuardHelper.setMyPhone(app, "01001111111");
        assertTrue(GuardHelper.uploadAlert(app, id, "crash", "2026-12-24 10:05", "https://maps.google.com/?q=30.1,31.2",
                30.1, 31.2, false, 8f, 0L, "01002222222"));
        GuardHelper.setMyPhone(app, "01002222222");
    }

    @Test
    public void cloudAlertIsShownOnceAndDeleted() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        GuardHelper.prefs(app).edit().putString("role", "receiver").putString("country_code", "20").apply();
        GuardHelper.setMyName(app, "Father");
        upload("Iw1-0");
        ServiceController<AlertWatchService> s = Robolectric.buildService(AlertWatchService.class).create().startCommand(0, 1);
        try {
            // Waits up to 200 rounds of 50 ms, ten seconds in all, for the service to consume and
            // delete the alert.
            for (int i = 0; i < 200 && !cloud.documents.isEmpty(); i++) Thread.sleep(50);
            assertTrue(cloud.documents.isEmpty());
            // Runs the posted main-thread work so the alert screen start is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(IncomingAlertActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("01001111111", GuardHelper.getInSender(app));
            assertEquals("https://maps.google.com/?q=30.1,31.2", GuardHelper.prefs(app).getString("in_link", ""));

            upload("Iw1-0");
            // Polls once more by hand with the same id uploaded again; no new screen may open, yet
            // the document is still removed.
            AlertWatchService.pollCounterparty(s.get());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(cloud.documents.isEmpty());
        } finally {
            s.destroy();
            cloud.stop();
        }
    }

    @Test
    public void sirenStopsAtItsTimeout() {
        GuardHelper.saveIncomingAlert(app, "01001111111", "2026-12-24 10:05", "", "shake", "Is-0", "Son", 0, 0, false, 0f, 0L);
        IncomingAlertActivity a = Robolectric.buildActivity(IncomingAlertActivity.class).setup().get();
        assertTrue(AlertPlayer.alertActive);
        assertTrue(((TextView) a.findViewById(R.id.inKind)).getText().toString().contains(GuardHelper.alertKindLabel("shake")));
        // The siren is still active after 89 seconds; two more seconds stop it, so the timeout
        // falls between 89 and 91 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertTrue(AlertPlayer.alertActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AlertPlayer.alertActive);
    }
}
