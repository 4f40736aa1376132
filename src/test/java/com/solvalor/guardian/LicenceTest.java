/*
 * Checks how licence activation codes are refused, both when typed during onboarding and when sent
 * in the ACTIVATE_CODE broadcast, and which message GuardHelper.activateCode returns for each kind
 * of bad input. Codes are built locally by base32-encoding a 14-byte array whose first byte is a
 * version. None of the codes built here is accepted, and isLicensed stays false in every test.
 */
package com.solvalor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.alerts.GuardHelper;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the bits in buffer and emits one alphabet character for each 5 bits, taken from the
     * top. Leftover bits are shifted left to fill one last character, and no padding is added.
     * Only the low 12 bits of buffer are ever read, so the high bits lost to int overflow do not
     * matter. Example: 14 bytes are 112 bits, giving 22 characters in the loop plus 2 leftover
     * bits that make a 23rd.
     */
    static String base32(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : raw) {
            buffer = buffer << 8 | (b & 0xff);
            bits += 8;
            while (bits >= 5) { sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(buffer >> (bits - 5) & 31)); bits -= 5; }
        }
        if (bits > 0) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(buffer << (5 - bits) & 31));
        return sb.toString();
    }

    /**
     * Puts the version in byte 0 and the value 30 in byte 6, and leaves the other twelve bytes
     * zero.
     */
    static String code(int version) {
        byte[] raw = new byte[14];
        raw[0] = (byte) version;
        raw[6] = 30;
        return base32(raw);
    }

    @Test
    public void wrongCodeInOnboardingIsRefused() {
        GuardHelper.setMyPhone(app, "01001111111");
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.obLic)).setText(code(4));
        a.findViewById(R.id.obLicActivate).performClick();
        // Version 4 passes the version check but is still refused with the wrong-code message.
        assertEquals("الكود غلط. راجع الحروف والأرقام.", ShadowToast.getTextOfLatestToast());
        assertFalse(GuardHelper.isLicensed(a));
    }

    @Test
    public void wrongCodeFromTheNotificationIsRefused() {
        GuardHelper.setMyPhone(app, "01001111111");
        // The receiver is called directly with the broadcast intent and shows the same wrong-code
        // toast as onboarding.
        new ActivateCodeReceiver().onReceive(app, new Intent("com.solvalor.guardian.action.ACTIVATE_CODE").putExtra("code", code(4)));
        assertEquals("الكود غلط. راجع الحروف والأرقام.", ShadowToast.getTextOfLatestToast());
        assertFalse(GuardHelper.isLicensed(app));
    }

    @Test
    public void refusals() {
        // Without a stored phone number, the refusal asks for the phone first, even though the
        // code itself is well formed.
        assertEquals("سجل رقم تليفونك الأول من «بياناتك».", GuardHelper.activateCode(app, code(4)).message);
        GuardHelper.setMyPhone(app, "01001111111");
        // Input made only of a space and a dash counts as no code at all.
        assertEquals("اكتب الكود الأول.", GuardHelper.activateCode(app, " - ").message);
        // A code that is too short gets the incomplete-code message.
        assertEquals("الكود ناقص. اكتبه كامل.", GuardHelper.activateCode(app, "ABCDE-FGHIJ").message);
        // Replacing 'A' with '1', a character outside the base32 alphabet, gets the same
        // incomplete-code message as a short code.
        assertEquals("الكود ناقص. اكتبه كامل.", GuardHelper.activateCode(app, code(4).replace('A', '1')).message);
        // Version byte 3 gets the old-version message.
        assertEquals("الكود ده من نسخة قديمة.", GuardHelper.activateCode(app, code(3)).message);
        // A lowercased code gets the wrong-code message.
        assertEquals("الكود غلط. راجع الحروف والأرقام.", GuardHelper.activateCode(app, code(4).toLowerCase()).message);
        GuardHelper.prefs(app).edit().putBoolean("blocked", true).apply();
        // With the blocked flag set, a well-formed code gets the blocked message and no licence is
        // granted.
        assertEquals("الخدمة موقوفة لهذا الرقم. كلم اللي فعّلك.", GuardHelper.activateCode(app, code(4)).message);
        assertFalse(GuardHelper.isLicensed(app));
    }
}
