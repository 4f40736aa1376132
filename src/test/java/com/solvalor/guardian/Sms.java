package com.solvalor.guardian;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;

/** Delivers a text to SmsReceiver the way the phone does: one GSM 7-bit SMS-DELIVER PDU. */
final class Sms {
    /** Gives the default SmsManager a subscription, as on a phone with a SIM (the host has none), with nothing sent yet. */
    static void simReady() {
        org.robolectric.util.ReflectionHelpers.setField(android.telephony.SmsManager.getDefault(), "mSubId", 1);
        org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** The text of the last SMS the app sent. */
    static String lastSent() {
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams p =
                org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + "\n" + String.join("", p.getParts());
    }

    static void deliver(Context c, String sender, String text) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0);                       // no SMSC
        p.write(0x04);                    // SMS-DELIVER, no more messages
        String digits = sender.replace("+", "");
        p.write(digits.length());
        p.write(sender.startsWith("+") ? 0x91 : 0x81);
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) p.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        p.write(0);                       // PID
        p.write(0);                       // 7-bit default alphabet
        for (int b : new int[]{0x62, 0x21, 0x42, 0x01, 0x00, 0x00, 0x00}) p.write(b);
        p.write(text.length());
        int acc = 0, bits = 0;
        for (char ch : text.toCharArray()) {
            acc |= (ch & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) { p.write(acc & 0xff); acc >>>= 8; bits -= 8; }
        }
        if (bits > 0) p.write(acc & 0xff);
        Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{p.toByteArray()}).putExtra("format", "3gpp");
        new SmsReceiver().onReceive(c, i);
    }
}
