/*
 * Walks every onboarding page with the next button. It checks that an empty name is refused, pairs
 * with a follower through a received SMS, and confirms that the last page saves the answers and
 * opens MainActivity.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Test
    public void runsEveryStepToHomeAndSavesTheAnswers() {
        Sms.simReady();
        GuardHelper.prefs(RuntimeEnvironment.getApplication()).edit().putString("country_code", "20").apply();
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // The first page picks the language. Arabic is already selected.
        a.findViewById(R.id.obNext).performClick();                       // language (Arabic by default)
        // With the name still empty, the page refuses to advance and shows a toast.
        a.findViewById(R.id.obNext).performClick();                       // empty name is refused
        assertEquals("اكتب اسمك الأول", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.obName)).setText("Ali");
        ((EditText) a.findViewById(R.id.obPhone)).setText("01001111111");
        a.findViewById(R.id.obNext).performClick();
        a.findViewById(R.id.obRoleUser).performClick();
        a.findViewById(R.id.obNext).performClick();
        ((EditText) a.findViewById(R.id.obNumbers)).setText("01003333333\n01004444444");
        a.findViewById(R.id.obNext).performClick();
        // The pairing SMS is delivered as if sent by a receiver's phone. Its code is then typed
        // with a space and still accepted.
        Sms.deliver(a, "+201002222222", "#HARIS-PAIR#\nCODE:123456\nNAME:Son\nPHONE:+201002222222");
        ((EditText) a.findViewById(R.id.obPairCode)).setText("123 456");
        a.findViewById(R.id.obPairConfirm).performClick();                // a code that a receiver sent
        // Confirming sends a link SMS back to that number with the same code. The recorded text
        // begins with the destination number.
        assertTrue(Sms.lastSent(), Sms.lastSent().startsWith("+201002222222\n#HARIS-LINK#\nCODE:123456"));
        assertEquals("Son - +201002222222", GuardHelper.getFollowersExcludingSelf(a).get(0).displayText());
        a.findViewById(R.id.obNext).performClick();
        // Going back one page and forward again does not stop the flow from finishing.
        a.findViewById(R.id.obBack).performClick();
        a.findViewById(R.id.obNext).performClick();
        a.findViewById(R.id.obNext).performClick();                       // subscription, optional

        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        SharedPreferences p = GuardHelper.prefs(a);
        assertTrue(p.getBoolean("onboarded", false));
        assertEquals("user", GuardHelper.getRole(a));
        assertEquals("Ali", GuardHelper.getMyName(a));
        // Three recipients: the two typed numbers plus the paired follower.
        assertEquals(3, GuardHelper.getAllRecipients(a).size());
    }
}
