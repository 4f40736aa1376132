/*
 * Starts the cloud server on loopback and builds MainActivity under Robolectric, printing the text
 * of each visible view. When MainActivity finishes itself and starts another screen, that screen
 * is built and printed too.
 */
package com.solvalor.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudStandIn;

/**
 * The start command (not a test): runs the app under Robolectric with the cloud stand-in,
 * launches MainActivity and prints what the screen shows; where MainActivity hands over to
 * another screen (onboarding on a new install), that screen is printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        System.out.println("cloud stand-in at " + cloud.baseUrl());
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a);
        Intent next = shadowOf(a).getNextStartedActivity();
        // A screen is followed only when MainActivity finished and started one, and only for one
        // hop: if that second screen hands over again, the next one is not printed.
        if (a.isFinishing() && next != null) {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            print(Robolectric.buildActivity(c, next).setup().get());
        }
        cloud.stop();
    }

    static void print(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "") + ": " + a.getTitle());
        print(a.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children, and children keep the parent's indent, so the output is a flat list.
     */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (v instanceof EditText && t.getHint() != null) text += " [" + t.getHint() + "]";
            // Views whose text, hint included, is blank print nothing. Each further line of a
            // multi-line text gets four extra spaces beyond the indent.
            if (!text.trim().isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + ": " + text.replace("\n", "\n" + indent + "    "));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
