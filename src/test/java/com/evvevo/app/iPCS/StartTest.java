/*
 * Two Robolectric checks of startup, each of which first has Host make the device look as if it is
 * on Wi-Fi. The first launches the package's launcher intent and checks the five tab specs and the
 * version title in settings. The second starts with the three runtime permissions denied and
 * checks that the activity asks for them one after another whether the user refuses or allows, and
 * that loader 0 exists afterwards.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensFiveTabsAndTheVersion() {
        Host.device(android.net.ConnectivityManager.TYPE_WIFI);
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity for
        // the package, so the assert checks that entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvevo.app.iPCS");
        assertNotNull(launch);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            // Robolectric's TabHost shadow keeps the tab specs instead of adding indicator views.
            for (String tab : new String[]{"favorites", "history", "contacts", "calls", "settings"}) {
                assertNotNull(tab, shadowOf(activity.tabHost).getSpecByTag(tab));
            }
            // The fifth tab is selected and the main looper idled, so the settings fragment can be
            // read from the activity.
            activity.tabHost.setCurrentTab(4);
            shadowOf(Looper.getMainLooper()).idle();
            Preference version = activity.settingsFragment.findPreference("version");
            assertEquals("Version: 1.6.3 (110)", version.getTitle().toString());
        }
    }

    @Test
    public void permissionsAreAskedInTurnWhateverTheAnswer() {
        Host.device(android.net.ConnectivityManager.TYPE_WIFI);
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS};
        // All three start denied, so the activity has to ask for each of them.
        shadowOf(Host.app()).denyPermissions(asked);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.answerPermission gives back the permission currently asked for and answers it; a
        // refusal of the first must still lead to the next request in this order.
        for (int i = 0; i < asked.length; i++) {
            // the user refuses the first and allows the rest
            assertEquals(asked[i], Host.answerPermission(activity, i > 0));
        }
        // Once all three are answered no request is pending, and answerPermission gives null.
        assertNull(Host.answerPermission(activity, true));
        // After the last answer the activity has created loader 0.
        assertNotNull(activity.getSupportLoaderManager().getLoader(0));
    }
}
