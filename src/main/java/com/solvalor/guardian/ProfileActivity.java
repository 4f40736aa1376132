/*
 * Collects the user's own name and phone, saves them through GuardHelper and moves on to
 * SettingsActivity, closing this screen; the skip button goes to SettingsActivity without saving
 * anything.
 */
package com.solvalor.guardian;

import app.alerts.GuardHelper;
import app.alerts.Localizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

public class ProfileActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));
        setContentView(R.layout.activity_profile);
        Localizer.translateView(findViewById(android.R.id.content));
        // The current title is passed through translate so it follows the language set just above.
        setTitle(Localizer.translate(String.valueOf(getTitle())));

        EditText nm = findViewById(R.id.prName);
        EditText ph = findViewById(R.id.prPhone);
        nm.setText(GuardHelper.getMyName(this));
        ph.setText(GuardHelper.getMyPhone(this));

        findViewById(R.id.prSave).setOnClickListener(v -> save(nm, ph));
        findViewById(R.id.prSkip).setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        });
    }

    public void save(EditText nm, EditText ph) {
            String name = nm.getText().toString().trim();
            String phone = ph.getText().toString().trim();
            // The name is checked before the phone, so only the first problem is reported; the
            // phone needs at least one digit per digitsOnly and is stored in formatPhone form.
            if (name.isEmpty()) {
                Toast.makeText(this, Localizer.translate("اكتب اسمك الأول"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (GuardHelper.digitsOnly(phone).isEmpty()) {
                Toast.makeText(this, Localizer.translate("اكتب رقم تليفونك"), Toast.LENGTH_SHORT).show();
                return;
            }
            GuardHelper.setMyName(this, name);
            GuardHelper.setMyPhone(this, GuardHelper.formatPhone(phone));
            GuardHelper.logEvent(this, Localizer.translate("اتحفظت بياناتي: ") + name);
            // finish drops this screen, so going back from settings does not return here.
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
    }

}
