/*
 * Tests sign-in against the stub panel. A valid login starts MainActivity, caches the panel's
 * answer and fills the next sign-in screen. Each refused status shows its own toast and caches
 * nothing. Empty fields get errors, and an unreachable panel shows a connection message. The tests
 * expect submitLogin to return the started intent, or null when nothing started.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import panel.StubPanel;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    private LoginActivity login() {
        // setup() takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void activeAccountIsCachedRememberedAndOpensMain() throws Exception {
        Intent next = submitLogin(login(), StubPanel.ACTIVE_USER, StubPanel.PASSWORD);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("sentFromLogin", false));
        // The cached answer must contain the available_channels key.
        assertTrue(prefs().getString("dataCache", "").contains("\"available_channels\""));
        assertEquals(StubPanel.ACTIVE_USER, prefs().getString("lastUsername", null));
        // The next sign-in screen offers the remembered login.
        LoginActivity again = login();
        assertEquals(StubPanel.ACTIVE_USER, ((EditText) again.findViewById(R.id.edittext_username)).getText().toString());
        assertEquals(StubPanel.PASSWORD, ((EditText) again.findViewById(R.id.edittext_password)).getText().toString());
        // Push registration: the parse of the cached answer tags the device with the user.
        startMain(next);
        assertEquals(StubPanel.ACTIVE_USER, RuntimeEnvironment.getApplication()
                .getSharedPreferences("onesignal_tags", 0).getString("user_id", null));
    }

    @Test
    public void panelStatusDecidesTheMessage() throws Exception {
        // Each row holds a username, a password and the expected toast; the username labels the
        // failing case.
        String[][] cases = {
                {StubPanel.ACTIVE_USER, "wrong", "Invalid username or password"},
                {StubPanel.BANNED_USER, StubPanel.PASSWORD, "This account has been banned"},
                {StubPanel.DISABLED_USER, StubPanel.PASSWORD, "This account has been disabled"},
                {StubPanel.EXPIRED_USER, StubPanel.PASSWORD, "This account has expired"},
        };
        for (String[] c : cases) {
            Intent next = submitLogin(login(), c[0], c[1]);
            assertNull(c[0], next);
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
        // After four refused logins, no answer has been cached at all.
        assertNull(prefs().getString("dataCache", null));
    }

    @Test
    public void emptyFieldsAreFlagged() {
        LoginActivity login = login();
        EditText user = login.findViewById(R.id.edittext_username);
        EditText password = login.findViewById(R.id.edittext_password);
        // Both fields are cleared explicitly, since the screen can prefill a remembered login.
        user.setText("");
        password.setText("");
        login.findViewById(R.id.button_signin).performClick();

        // One click sets an error on each empty field, not only on the first one.
        assertNotNull(user.getError());
        assertNotNull(password.getError());
    }

    @Test
    public void unreachablePanelShowsItsMessage() throws Exception {
        // Nothing listens on port 1.
        System.setProperty("http.proxyPort", "1");

        // No intent is started when the request cannot connect.
        assertNull(submitLogin(login(), StubPanel.ACTIVE_USER, StubPanel.PASSWORD));
        // The toast must match the app's message text exactly.
        assertEquals("Could not fetch data. Please check you internet connection and try again",
                ShadowToast.getTextOfLatestToast());
    }
}
