/*
 * Robolectric tests of the settings screen, driven from MainActivity's menu. The helpers open
 * SettingsActivity from the intent the menu records, find a preference's row in the
 * PreferenceFragment's list and pick a value in the dialog it opens. They then press back and
 * expect a toast and, 1.5 s later, a MainActivity relaunch with FLAG_ACTIVITY_CLEAR_TOP. The tests
 * cover a settings password, category locks and stream format for live TV and movies, and a
 * language that must hold both in the relaunched app and in a later fresh start.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Settings and language: menu → Settings, a change, back, the relaunch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** Picks Settings in the menu and starts the SettingsActivity it asks for. */
    private static SettingsActivity openSettings(MainActivity main) {
        selectMenu(main, R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the intent an activity starts, so the test builds
        // SettingsActivity from it; setup() takes it through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragment preferences(SettingsActivity settings) {
        // SettingsActivity places its PreferenceFragment in android.R.id.content; the cast throws
        // ClassCastException if a different fragment sits there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, then the entry with the value in the dialog it opens. */
    private static void choose(SettingsActivity settings, int key, String value) {
        Preference preference = tap(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // ListPreference and MultiSelectListPreference each declare findIndexOfValue without a
        // shared parent that has it, hence a cast on each branch; the result is the value's
        // position among the entries, or -1 when it is absent.
        int index = preference instanceof ListPreference ? ((ListPreference) preference).findIndexOfValue(value)
                : ((MultiSelectListPreference) preference).findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, 0);
        // A single-choice dialog closes and saves on the item click, while a multi-select dialog
        // stays open with the item checked, so its OK button must be pressed to store the change.
        if (dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the main looper's pending tasks so the saved value, and whatever it triggers, is
        // done before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with the key in the settings list. */
    private static Preference tap(SettingsActivity settings, int key) {
        PreferenceFragment fragment = preferences(settings);
        Preference preference = fragment.findPreference(settings.getString(key));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The list's items are the Preference objects themselves, so the row is matched by
        // identity; for a key with no row nothing is clicked, and choose then reads whichever
        // dialog showed last.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        return preference;
    }

    /** Presses back; the changed settings relaunch MainActivity 1.5 s later, which is started. */
    private static MainActivity backAndRelaunch(SettingsActivity settings) throws Exception {
        settings.onBackPressed();
        assertEquals("Applying new settings. Please Wait", ShadowToast.getTextOfLatestToast());
        // Idling 1400 ms and then 100 ms means nothing may start by 1.4 s and MainActivity must
        // start by 1.5 s, which pins the relaunch delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(settings).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return startMain(intent);
    }

    @Test
    public void lockedSettingsAskForThePasswordAndBackWithoutChangeCloses() throws Exception {
        // The lock is set before sign-in, so picking Settings asks for a password first instead of
        // starting the screen.
        prefs().edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_lock_settings), true).apply();
        MainActivity main = signIn();

        selectMenu(main, R.id.action_settings);
        answerPassword("1234");
        // A wrong password shows invalid_password and starts nothing; the password tried next
        // opens SettingsActivity.
        assertEquals(main.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        selectMenu(main, R.id.action_settings);
        answerPassword("0000");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Nothing changed: back only closes the screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.onBackPressed();
        // Two seconds is past the 1.5 s relaunch delay, so no started activity here means no
        // relaunch was scheduled at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void categoryLockAndStreamFormatApplyAfterTheRelaunch() throws Exception {
        MainActivity main = signIn();
        assertEquals("News,Sports,Kids", tabs(main));
        SettingsActivity settings = openSettings(main);

        // Both choices are made before going back, so a single relaunch applies them together:
        // locking category 2 drops Sports from the tabs, and the m3u8 format changes the extension
        // of the live URL.
        choose(settings, R.string.key_default_stream_format, "m3u8");
        choose(settings, R.string.key_category_lock, "2");

        MainActivity relaunched = backAndRelaunch(settings);
        assertEquals("News,Kids", tabs(relaunched));
        RecyclerView grid = grid(section(relaunched).getView(), R.id.gridview_channels);
        // getChildAt takes the first laid-out cell of the first tab, News; its stream id 101 must
        // now end in .m3u8.
        grid.getChildAt(0).findViewById(R.id.main).performClick();
        String url = shadowOf(relaunched).getNextStartedActivity().getStringExtra("videoPath");
        assertTrue(url, url.endsWith("/live/viewer/pass1234/101.m3u8"));
    }

    @Test
    public void movieCategoryLockAppliesAfterTheRelaunch() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        // Locking movie category 4 leaves Comedy as the only movie tab after the relaunch.
        choose(settings, R.string.key_vod_category_lock, "4");

        MainActivity relaunched = backAndRelaunch(settings);
        selectMenu(relaunched, R.id.action_vod);
        SearchTest.waitForSection(relaunched, MoviesFragment.class);
        assertEquals("Comedy", tabs(relaunched));
    }

    @Test
    public void chosenLanguageReachesTheRelaunchedApp() throws Exception {
        SettingsActivity settings = openSettings(signIn());
        choose(settings, R.string.key_default_language, "fr");

        MainActivity relaunched = backAndRelaunch(settings);
        // The chosen locale must be in the relaunched activity's own configuration, not only in
        // the saved preference.
        assertEquals("fr", relaunched.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The menu and the settings read in French.
        assertEquals("Paramètres", ((Toolbar) relaunched.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Langue", preferences(openSettings(relaunched)).findPreference(relaunched.getString(R.string.key_default_language)).getTitle().toString());

        // A later start, with the device's configuration back in English, applies the saved one.
        RuntimeEnvironment.setQualifiers("en");
        MainActivity again = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
