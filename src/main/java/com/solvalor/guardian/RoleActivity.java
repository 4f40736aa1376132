/*
 * Lets the user pick one of two roles, stores it under the "role" preference and shows the current
 * role when one is set. After a choice it opens SettingsActivity if a profile exists, otherwise
 * ProfileActivity, and closes itself.
 */
package com.solvalor.guardian;

import app.alerts.GuardHelper;
import app.alerts.Localizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RoleActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));
        setContentView(R.layout.activity_role);
        Localizer.translateView(findViewById(android.R.id.content));
        setTitle(Localizer.translate(String.valueOf(getTitle())));

        findViewById(R.id.roleUser).setOnClickListener(v -> choose("user"));
        findViewById(R.id.roleReceiver).setOnClickListener(v -> choose("receiver"));

        TextView current = findViewById(R.id.roleCurrent);
        String role = GuardHelper.getRole(this);
        // A role that is neither value, or no role at all, hides the label instead of showing
        // text.
        if ("user".equals(role)) {
            current.setText(Localizer.translate("الدور الحالي: أنا المستخدم"));
            current.setVisibility(View.VISIBLE);
        } else if ("receiver".equals(role)) {
            current.setText(Localizer.translate("الدور الحالي: أنا المستقبل"));
            current.setVisibility(View.VISIBLE);
        } else {
            current.setVisibility(View.GONE);
        }
    }

    public void choose(String role) {
        // Both click handlers pass a literal, so role is never null here; the check would store an
        // empty string.
        GuardHelper.prefs(this).edit().putString("role", role == null ? "" : role).apply();
        // Any role other than "receiver" is logged as the user role.
        GuardHelper.logEvent(this, Localizer.translate("receiver".equals(role) ? "الدور: المستقبل" : "الدور: المستخدم"));
        // Without a profile the user goes through ProfileActivity, which in turn opens
        // SettingsActivity after saving or skipping.
        startActivity(GuardHelper.hasProfile(this)
                ? new Intent(this, SettingsActivity.class)
                : new Intent(this, ProfileActivity.class));
        finish();
    }

}
