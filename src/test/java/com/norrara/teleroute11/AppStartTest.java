/*
 * Checks that the application object is TRApp and that the launcher opens the sign-in screen with
 * a hauler id field, a password field, a remember-password box and an enabled sign-in button.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh process and a TrackingServer over a fresh copy of the seed data,
        // so nothing stored by an earlier test is seen.
        AppHost.start();
    }

    @After
    public void tearDown() {
        // Ends any screens still open and joins the app's worker threads before the server stops.
        AppHost.stop();
    }

    @Test
    public void launcherShowsSignIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TRApp);
        Activity a = AppHost.launch();
        assertEquals(Act_Login.class, a.getClass());
        assertTrue(a.findViewById(R.id.hauler_id) instanceof EditText);
        assertTrue(a.findViewById(R.id.password) instanceof EditText);
        assertTrue(a.findViewById(R.id.remember_password) instanceof CheckBox);
        assertTrue(((Button) a.findViewById(R.id.sign_in)).isEnabled());
    }
}
