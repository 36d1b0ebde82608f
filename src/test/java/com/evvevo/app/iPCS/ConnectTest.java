/*
 * Tests server settings, login and reconnection against the PartnerServer stub, reading the
 * service's connectionStatus and favourites and the server's login count and quiet value. Some
 * tests set the network type, settings and launch through Host themselves instead of calling
 * login, so that those conditions hold before the service starts. Retry timing is checked by
 * stepping the main looper, or by reading the private retryTimeout field through reflection.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import pbxstub.PartnerServer;

/** Server settings, connecting, logging in, reconnecting. */
public class ConnectTest extends ServerTest {

    @Test
    public void serverScreenStoresSettingsAndEnabledConnects() {
        Host.device(ConnectivityManager.TYPE_WIFI);
        controller = Host.launch();
        activity = controller.get();
        partner = Host.service.get();
        // Tab 4 holds the settings; clicking the "server" preference puts a ServerSettingsFragment
        // in the tab5 container, and the test fills its fields from the running stub.
        activity.tabHost.setCurrentTab(4);
        activity.settingsFragment.findPreference("server").performClick();
        Host.idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.tab5);
        assertTrue(screen instanceof ServerSettingsFragment);
        ((EditTextPreference) screen.findPreference("serverAddress")).setText(System.getProperty("pbx.address"));
        ((EditTextPreference) screen.findPreference("serverPort")).setText(String.valueOf(server.port()));
        ((EditTextPreference) screen.findPreference("username")).setText("2002");
        ((EditTextPreference) screen.findPreference("password")).setText("bravo2");
        SwitchPreferenceCompat enabled = screen.findPreference("enabled");
        // Turning enabled on connects with the stored fields: speed dials arrive, the status reads
        // Connected and the server's quiet value for 2002 is false. Turning it off disconnects,
        // stores false, and the server's quiet value becomes null.
        enabled.performClick();
        Host.waitFor("speed dials", () -> !partner.favourites.isEmpty());
        assertEquals("Connected", partner.connectionStatus);
        assertEquals(Boolean.FALSE, server.quiet("2002"));

        enabled.performClick();
        Host.waitFor("disconnect", () -> "Disconnected".equals(partner.connectionStatus));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enabled", true));
        Host.waitFor("server side", () -> server.quiet("2002") == null);
    }

    @Test
    public void wrongPasswordIsShownAndTriedAgainAfterTheBackOff() throws Exception {
        launch("2001", "wrong");
        // refused: the disconnect that follows is handled as a dropped line
        Host.waitFor("refusal", () -> server.logins == 1 && "Disconnected".equals(partner.connectionStatus));
        // Settling confirms that the refusal does not trigger a second login right away.
        Host.settle();
        assertEquals(1, server.logins);
        // the retry 5 s later: one task at a time, as the disconnect is handled right after the refusal
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time, sleeping 10 ms whenever it is idle, until the
        // status summary reads "Not logged in", with a 20 s real-time limit. The delayed retry
        // must by then have made a second login.
        long end = System.currentTimeMillis() + 20000;
        while (!"Not logged in".equals(String.valueOf(activity.settingsFragment.findPreference("status").getSummary()))) {
            assertTrue("refusal shown", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(2, server.logins);
    }

    @Test
    public void serverWhoseCertificateIsNotTrustedGetsNoLogin() throws Exception {
        // The replacement server keeps its keystore in a new temporary directory. The app must end
        // up Disconnected, and the server must count no login.
        server.close();
        server = new PartnerServer(0, Paths.get("stubs/pbx-data.txt"), Files.createTempDirectory("other").resolve("server.p12"));
        launch("2001", "alpha1");
        Host.waitFor("refused", () -> "Disconnected".equals(partner.connectionStatus));
        Host.settle();
        assertEquals(0, server.logins);
    }

    @Test
    public void droppedConnectionReconnectsWithBackOff() throws Exception {
        login("2001", "alpha1");
        // retryTimeout is private, so reflection reads it: 10 after the drop and 5 again after the
        // retry logs in.
        Field retry = partner.getClass().getDeclaredField("retryTimeout");
        retry.setAccessible(true);
        server.dropConnections("2001");
        Host.waitFor("drop", () -> "Disconnected".equals(partner.connectionStatus));
        assertEquals(10, retry.getInt(partner));
        assertTrue(partner.favourites.isEmpty());
        // the retry after 5 s logs in again, which resets the back-off
        Host.waitFor("reconnect", () -> "Connected".equals(partner.connectionStatus) && !partner.favourites.isEmpty());
        assertEquals(5, retry.getInt(partner));
    }

    @Test
    public void wifiOnlyWaitsForWifiOrTheSettingOff() {
        // On mobile data with these settings the service does not start and the server has no
        // session for 2001. Turning wifiOnly off in preferences then connects without a relaunch.
        Host.device(ConnectivityManager.TYPE_MOBILE);
        Host.settings(server.port(), "2001", "alpha1", true);
        controller = Host.launch();
        partner = Host.service.get();
        Host.settle();
        assertFalse(partner.started);
        assertNull(server.quiet("2001"));

        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("wifiOnly", false).commit();
        Host.waitFor("connected on mobile", () -> "Connected".equals(partner.connectionStatus));
    }

    @Test
    public void portSettingIsDecodedWithFallback() {
        Host.device(ConnectivityManager.TYPE_WIFI);
        // Each case pairs a stored port string with the expected port: hex "0x1388" decodes to
        // 5000, "5061" is kept, and both the empty and the non-numeric values fall back to 5000.
        // The stored string labels a failing case.
        String[][] cases = {{"0x1388", "5000"}, {"5061", "5061"}, {"", "5000"}, {"port", "5000"}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("serverPort", c[0]).commit();
            MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).create().get();
            assertEquals(c[0], Integer.parseInt(c[1]), a.serverPort);
        }
    }
}
