/*
 * Checks that choosing a language on LanguageActivity changes the text of screens opened
 * afterwards. After each choice it reads the user-role button label from a newly built
 * RoleActivity.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {
    /**
     * A new RoleActivity is built on each call, so its layout is inflated under the language just
     * chosen.
     */
    static String roleButton() {
        RoleActivity r = Robolectric.buildActivity(RoleActivity.class).setup().get();
        return ((Button) r.findViewById(R.id.roleUser)).getText().toString();
    }

    @Test
    public void switchesScreensToEnglishAndBack() {
        Robolectric.buildActivity(LanguageActivity.class).setup().get().findViewById(R.id.langEn).performClick();
        assertEquals("I'm the user", roleButton());
        Robolectric.buildActivity(LanguageActivity.class).setup().get().findViewById(R.id.langAr).performClick();
        // Choosing Arabic again brings back the original label.
        assertEquals("أنا المستخدم", roleButton());
    }
}
