/*
 * Checks that ProfileActivity refuses to save a name without a phone, storing no profile, and that
 * a phone typed with spaces is accepted and leads to SettingsActivity.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Test
    public void refusesEmptyFieldsThenSaves() {
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.prName)).setText("Ali");
        a.findViewById(R.id.prSave).performClick();
        // Only the name is filled in, so the phone prompt appears and hasProfile stays false.
        assertEquals("اكتب رقم تليفونك", ShadowToast.getTextOfLatestToast());
        assertFalse(GuardHelper.hasProfile(a));

        ((EditText) a.findViewById(R.id.prPhone)).setText("0100 111 1111");
        a.findViewById(R.id.prSave).performClick();
        assertEquals("Ali", GuardHelper.getMyName(a));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
