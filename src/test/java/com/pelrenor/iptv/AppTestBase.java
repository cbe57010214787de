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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import panel.StubPanel;

/**
 * Runs the app against the stub panel: starts the panel, resets the app's static state and
 * offers the steps a user takes (sign in, pick menu entries, answer dialogs).
 */
public abstract class AppTestBase {

    protected StubPanel panel;
    private final ProxySelector proxies = ProxySelector.getDefault();
    private HttpServer answers;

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
        ProxySelector.setDefault(proxies);
        if (answers != null) {
            answers.stop(0);
        }
    }

    /**
     * Requests whose URL contains part wait at the JVM's proxy selector until release is counted
     * down, then go to the proxy given, or to the panel when it is null.
     */
    protected static void route(final String part, final CountDownLatch release, final Proxy proxy) {
        final ProxySelector panelProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!uri.toString().contains(part)) {
                    return panelProxies.select(uri);
                }
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return proxy == null ? panelProxies.select(uri) : Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                panelProxies.connectFailed(uri, address, e);
            }
        });
    }

    /** Requests whose URL contains part get the body as the panel's answer. */
    protected void answer(String part, final String body) throws IOException {
        answers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answers.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        answers.start();
        route(part, new CountDownLatch(0), new Proxy(Proxy.Type.HTTP, answers.getAddress()));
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
