package com.norrara.teleroute11;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with the tracking-server stand-in running, and prints what the
 * first screen shows (README: mvn -B -q test -Dtest=AppLauncher). It plays the host's part only;
 * it is not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        AppHost.start();
        try {
            Activity first = AppHost.launch();
            System.out.println("== " + first.getClass().getSimpleName() + ": " + first.getTitle());
            print(first.getWindow().getDecorView(), "");
        } finally {
            AppHost.stop();
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String kind = v instanceof CheckBox ? "[" + (((CheckBox) v).isChecked() ? "x" : " ") + "] "
                    : v instanceof EditText ? "field: " : v instanceof android.widget.Button ? "button: " : "";
            String hint = t.getHint() == null ? "" : " (" + t.getHint() + ")";
            System.out.println(indent + kind + t.getText() + hint);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
