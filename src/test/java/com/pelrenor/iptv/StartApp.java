/*
 * Runs the app the way a device launches it. It builds the package's launcher activity, waits out
 * the splash, follows MainActivity on to LoginActivity and signs in with the panel's active
 * account. It then prints the window title, the live tabs with the selected one in brackets, and
 * the names of the grid's visible channels. It saves a PNG of the splash, login and live screens
 * along the way.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import panel.StubPanel;

/**
 * The start command (see README): runs the app as Android starts it, under Robolectric with the
 * stub panel, signs in through the form and prints what the main screen shows. A PNG of each
 * screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The package manager resolves the launcher entry of the manifest, so the intent is the
        // one a device would use to start the app.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashTVActivity.class, launch).setup().get();
        screenshot(splash, "1-splash");
        // Idling 1.5 s lets the splash fire its delayed start; the intent it records then builds
        // MainActivity, which in turn asks for LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Activity first = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent toLogin = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        screenshot(login, "2-login");
        System.out.println("Signing in as " + StubPanel.ACTIVE_USER);
        MainActivity main = startMain(submitLogin(login, StubPanel.ACTIVE_USER, StubPanel.PASSWORD));

        View live = section(main).getView();
        RecyclerView grid = grid(live, R.id.gridview_channels);
        TabLayout tabs = live.findViewById(R.id.tabs);
        StringBuilder shown = new StringBuilder("Main screen: " + main.getTitle() + "\nLive TV tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is wrapped in brackets: with tabs News, Sports and Kids and the
            // first one selected, this appends " [News] Sports Kids".
            shown.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        shown.append("\nChannels of the first tab:");
        // Only children the RecyclerView has laid out are listed, so channels that don't fit the
        // 800x480 dp window are left out.
        for (int i = 0; i < grid.getChildCount(); i++) {
            shown.append("\n  ").append(((TextView) grid.getChildAt(i).findViewById(R.id.textview_channel_name)).getText());
        }
        System.out.println(shown);
        screenshot(main, "3-live-tv");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw()
        // paint real pixels into it; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file with the same name
        // is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
