/*
 * Copies the code extra of a notification action to the clipboard and confirms with a translated
 * toast.
 */
package com.solvalor.guardian;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.alerts.Localizer;

/** The "copy" action of the activation-code notification: puts the code on the clipboard. */
public class CopyCodeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        String code = intent.getStringExtra("code");
        // A missing or empty code copies nothing and shows no toast.
        if (code == null || code.isEmpty()) return;
        // The saved language is applied here because a receiver can run with no screen having set
        // it.
        Localizer.applyContextLanguage(c);
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("code", code));
        Toast.makeText(c, Localizer.translate("اتنسخ الكود"), Toast.LENGTH_SHORT).show();
    }
}
