package com.pelrenor.iptv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import panel.StubPanel;

/**
 * Runs the app against the stub panel: starts the panel, resets the app's static state and
 * offers the steps a user takes (sign in, pick menu entries, answer dialogs).
 */
public abstract class AppTestBase {

    protected StubPanel panel;

    @Before
    public void startPanel() throws Exception {
        panel = StubPanel.start();
        TheApp.globalChannelList = null;
        TheApp.globalSeriesList = null;
        TheApp.globalRequestQueue = null;
        SettingsActivity.isModified = false;
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** Signs in through LoginActivity and returns the MainActivity it opens, showing Live TV. */
    protected MainActivity signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = submitLogin(login, StubPanel.ACTIVE_USER, StubPanel.PASSWORD);
        assertNotNull("sign-in opened nothing", next);
        return startMain(next);
    }

    /** Types the credentials, taps sign in and waits for the panel's answer. */
    protected static Intent submitLogin(final LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_username)).setText(user);
        ((EditText) login.findViewById(R.id.edittext_password)).setText(password);
        login.findViewById(R.id.button_signin).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).isShowing();
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Starts MainActivity from the intent and waits until its section fragment is shown. */
    protected static MainActivity startMain(Intent intent) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing() || section(main) != null;
            }
        });
        return main;
    }

    protected static Fragment section(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** The tab titles of the section shown, comma-separated. */
    protected static String tabs(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return section(main).getView() != null;
            }
        });
        TabLayout tabs = section(main).getView().findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        }
        return names.toString();
    }

    /** Picks an entry of the activity's options menu as a tap on it would. */
    protected static void selectMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the adapter of the recycler view below the view and returns it. */
    protected static RecyclerView grid(final View root, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView rv = root.findViewById(id);
                return rv != null && rv.getAdapter() != null && rv.getChildCount() > 0;
            }
        });
        return root.findViewById(id);
    }

    /** The latest dialog, which must be showing. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Types into the password dialog's field and presses its positive button. */
    protected static void answerPassword(String password) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
