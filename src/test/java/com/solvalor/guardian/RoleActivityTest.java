/*
 * Checks that choosing a role on RoleActivity stores it. The next screen is ProfileActivity when
 * no name and phone are stored, and SettingsActivity once both are.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class RoleActivityTest {
    /**
     * Returns the class name of the next activity started from a, which fails with a
     * NullPointerException if none was started.
     */
    static String next(RoleActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void savesRoleAndAsksForProfileOnlyWhenMissing() {
        RoleActivity a = Robolectric.buildActivity(RoleActivity.class).setup().get();
        a.findViewById(R.id.roleReceiver).performClick();
        assertEquals("receiver", GuardHelper.getRole(a));
        assertEquals(ProfileActivity.class.getName(), next(a));

        GuardHelper.setMyName(a, "Ali");
        GuardHelper.setMyPhone(a, "01001111111");
        RoleActivity b = Robolectric.buildActivity(RoleActivity.class).setup().get();
        b.findViewById(R.id.roleUser).performClick();
        assertEquals("user", GuardHelper.getRole(b));
        assertEquals(SettingsActivity.class.getName(), next(b));
    }
}
