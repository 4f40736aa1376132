/*
 * Checks the cloud alert path end to end against a cloud started fresh for each test and stopped
 * after it. An alert is uploaded from one phone, then polled as different phones to check that
 * only its recipient receives it, whichever phone number format is used, and that deleting it
 * empties the cloud.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class CloudAlertTest {
    CloudStandIn cloud;
    Context c = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { cloud = CloudStandIn.start(); }
    @After public void down() { cloud.stop(); }

    /**
     * Switches this device's own phone to myPhone before polling, so each call polls as that
     * recipient, and collects each alert as "id kind link".
     */
    static ArrayList<String> poll(Context c, String myPhone) {
        GuardHelper.setMyPhone(c, myPhone);
        ArrayList<String> got = new ArrayList<>();
        GuardHelper.pollAlerts(c, (id, from, name, kind, time, map, lat, lon, approx, acc, fixAt) -> got.add(id + " " + kind + " " + map));
        return got;
    }

    @Test
    public void alertReachesOnlyItsRecipientAndIsDeleted() {
        // Country code 20 lets the local and international forms of the recipient number be
        // matched in the polls below.
        GuardHelper.prefs(c).edit().putString("country_code", "20").apply();
        GuardHelper.setMyName(c, "Ali");
        GuardHelper.setMyPhone(c, "01001111111");
        assertTrue(GuardHelper.uploadAlert(c, "I1-0", "crash", "2026-12-24 10:00", "https://maps.google.com/?q=30,31",
                30, 31, false, 5f, 0L, "01002222222"));

        // Polling does not remove the alert: this poll finds it and the next one, using the
        // international form of the same number, finds it again.
        assertEquals(1, poll(c, "01002222222").size());
        assertEquals("I1-0 crash https://maps.google.com/?q=30,31", poll(c, "+201002222222").get(0));
        // A phone that is not the recipient gets nothing.
        assertTrue(poll(c, "01003333333").isEmpty());

        GuardHelper.deleteAlert(c, "I1-0", "01002222222");
        // Deleting by id and recipient leaves no document in the cloud.
        assertTrue(cloud.documents.isEmpty());
        assertTrue(poll(c, "01002222222").isEmpty());
    }
}
