/*
 * Checks the home screen of MainActivity for a user who has finished onboarding with one emergency
 * number and one log line. It verifies the header texts. It checks that the status button starts
 * GuardService once permissions are granted and stops it after a confirmation dialog. It follows
 * the chain of dialogs shown as permission requests are denied. Dialog buttons are pressed through
 * the click helper, which also idles the main looper.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHomeTest {
    /**
     * The permissions the home screen checks. The denial test builds its result arrays with the
     * same length.
     */
    static final String[] PERMS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;

    /**
     * Setting onboarded keeps MainActivity on the home screen instead of redirecting to
     * onboarding.
     */
    @Before public void onboardedUser() {
        GuardHelper.prefs(app).edit().putBoolean("onboarded", true).putString("role", "user")
                .putString("emergency_list", "01002222222").apply();
        GuardHelper.setMyName(app, "Ali");
        GuardHelper.setMyPhone(app, "01001111111");
        GuardHelper.logEvent(app, "hello log");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Presses a button on the most recent dialog, then idles the main looper so the work it posts
     * runs before the next assertion.
     */
    static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsRoleServiceLicenceAndLog() {
        // The role label joins the role text with the stored name.
        assertEquals("أنا المستخدم - Ali", a.role.getText().toString());
        assertEquals("الحماية واقفة", a.status.getText().toString());
        assertEquals(GuardHelper.getLicenseStatus(a), a.license.getText().toString());
        assertTrue(a.log.getText().toString().contains("hello log"));
    }

    @Test
    public void statusButtonStartsAndStopsTheService() {
        // Before the grant, the breakdown marks permissions as missing. After the grant, the same
        // button starts the service straight away and the breakdown marks them as present.
        assertTrue(a.breakdown.getText().toString().contains("✗ الأذونات"));
        shadowOf(app).grantPermissions(PERMS);
        a.statusButton.performClick();
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.breakdown.getText().toString().contains("✓ الأذونات"));
        // Marking the service as running and refreshing the screen switches the button to its stop
        // path, which asks for confirmation.
        GuardHelper.setRunning(a, true);
        MainActivity.refreshUi(a);
        a.statusButton.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("الحماية واقفة", a.status.getText().toString());
    }

    @Test
    public void deniedPermissionDialogs() {
        // With nothing granted, the first press shows an explanation. Accepting it leads to a
        // permission request.
        a.statusButton.performClick();
        click(DialogInterface.BUTTON_POSITIVE);                              // accept the explanation
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        int[] denied = new int[PERMS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // When the system says a rationale should be shown, the denial dialog offers to try again.
        // assertNotSame shows that a fresh request object was made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        a.onRequestPermissionsResult(MainActivity.REQ_PERMS, PERMS, denied);
        Object first = shadowOf(a).getLastRequestedPermission();
        click(DialogInterface.BUTTON_POSITIVE);                              // try again
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());

        // When no rationale is to be shown, the denial dialog offers the app's system settings
        // page instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false);
        a.onRequestPermissionsResult(MainActivity.REQ_PERMS, PERMS, denied);
        click(DialogInterface.BUTTON_POSITIVE);                              // open the app's settings
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        a.onRequestPermissionsResult(MainActivity.REQ_PERMS, PERMS, denied);
        // Choosing later writes the refusal into the "log" preference.
        click(DialogInterface.BUTTON_NEGATIVE);                              // later
        assertTrue(GuardHelper.prefs(a).getString("log", "").contains("الأذونات اترفضت"));
    }
}
