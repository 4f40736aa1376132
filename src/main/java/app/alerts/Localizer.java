/*
 * The app's two languages. Arabic is the text as written in the code and layouts; English comes
 * from the table translations_en.txt beside this class (one "Arabic<TAB>English" pair a line).
 * Texts that are not in the table whole get each known phrase inside them replaced, longest
 * phrase first.
 */
package app.alerts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Localizer {
    /** "ar" or "en". */
    public static volatile String currentLanguage = "ar";

    private static final Map<String, String> EN = new HashMap<>();
    private static final Map<String, String> AR = new HashMap<>();
    private static final List<String> PHRASES = new ArrayList<>();

    static {
        try (InputStream in = Localizer.class.getResourceAsStream("translations_en.txt")) {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab <= 0) continue;
                String ar = line.substring(0, tab).replace("\\n", "\n");
                String en = line.substring(tab + 1).replace("\\n", "\n");
                EN.put(ar, en);
                AR.put(en, ar);
            }
        } catch (Exception ignored) {}
        PHRASES.addAll(EN.keySet());
        Collections.sort(PHRASES, new StringLengthComparator());
    }

    private Localizer() {}

    public static void setLanguage(String code) {
        currentLanguage = "en".equals(code) ? "en" : "ar";
    }

    /** Restores the language saved in the prefs. */
    public static void applyContextLanguage(Context c) {
        setLanguage(GuardHelper.getLanguageCode(c));
    }

    public static String translate(String text) {
        if (text == null || text.isEmpty()) return text;
        if (!"en".equals(currentLanguage)) {
            String ar = AR.get(text);
            return ar != null ? ar : text;
        }
        String en = EN.get(text);
        if (en != null) return en;
        String out = text;
        for (String phrase : PHRASES) {
            if (phrase.trim().length() > 3 && out.contains(phrase)) out = out.replace(phrase, EN.get(phrase));
        }
        return out;
    }

    public static String formatTranslated(String format, Object... args) {
        return String.format(Locale.US, translate(format), args);
    }

    /** Translates the texts and hints of a view and all its children, and sets its direction. */
    public static void translateView(View v) {
        if (v == null) return;
        v.setLayoutDirection("en".equals(currentLanguage) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText();
            if (!(t instanceof EditText) && text != null && text.length() > 0) {
                String done = translate(text.toString());
                if (!done.contentEquals(text)) t.setText(done);
            }
            CharSequence hint = t.getHint();
            if (hint != null && hint.length() > 0) t.setHint(translate(hint.toString()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) translateView(g.getChildAt(i));
        }
    }
}
