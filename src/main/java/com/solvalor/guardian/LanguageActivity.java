/*
 * Lets the user switch the app between Arabic and English. The stored code is applied before the
 * layout is inflated and translated, so the screen opens in the saved language. Choosing a
 * language saves it, applies it to Localizer, brings MainActivity forward and closes this screen.
 */
package com.solvalor.guardian;

import app.alerts.GuardHelper;
import app.alerts.Localizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * اختيار/تغيير اللغة يدويًا.
 */
public class LanguageActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // This must run before setContentView so that translateView below uses the stored
        // language.
        Localizer.setLanguage(GuardHelper.getLanguageCode(this));

        setContentView(R.layout.activity_language);
        Localizer.translateView(findViewById(android.R.id.content));
        setTitle(Localizer.translate(String.valueOf(getTitle())));

        findViewById(R.id.langAr).setOnClickListener(this::chooseArabic);
        findViewById(R.id.langEn).setOnClickListener(this::chooseEnglish);
        findViewById(R.id.langBack).setOnClickListener(this::goBack);

        // زرار الرجوع يظهر بس لو في لغة مختارة قبل كده.
        boolean hasChosen = !GuardHelper.getLanguage(this).isEmpty();
        findViewById(R.id.langBack).setVisibility(hasChosen ? View.VISIBLE : View.GONE);
    }

    private void chooseArabic(View v) { choose("ar"); }
    private void chooseEnglish(View v) { choose("en"); }

    private void choose(String code) {
        GuardHelper.setLanguage(this, code);
        Localizer.setLanguage(code);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the back stack is reused and
        // the activities above it are cleared, instead of a new copy being stacked.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    private void goBack(View v) { finish(); }
}
