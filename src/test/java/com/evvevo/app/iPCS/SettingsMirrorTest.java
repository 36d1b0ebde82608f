/*
 * Checks that settings changed in the settings fragment reach the server's stored settings for the
 * user. It also checks that changes sent by another login of the same user come back into the
 * preferences and badges, and that call select lets the app take over a call connected on that
 * other login. onServer reads the server's stored value by name, so each wait polls the server
 * side directly.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.evvevo.partnerlibrary.CallRecord;

import org.junit.Test;

/** The server's user settings mirrored both ways, and call select. */
public class SettingsMirrorTest extends ServerTest {

    String onServer(String name) {
        return server.users.get("2001").settings.get(name);
    }

    @Test
    public void doNotDisturbBothWaysWithItsBadge() throws Exception {
        login("2001", "alpha1");
        activity.tabHost.setCurrentTab(4);
        SwitchPreferenceCompat dnd = activity.settingsFragment.findPreference("dnd");
        // Clicking the switch stores the preference, which the app sends to the server as
        // doNotDisturb.
        dnd.performClick();
        Host.waitFor("server", () -> "1".equals(onServer("doNotDisturb")));
        assertEquals(View.VISIBLE, activity.dndBadge.getVisibility());

        // the same user's other login turns it off
        Phone desk = phone("2001", "alpha1");
        desk.send("SET,User,doNotDisturb,0");
        Host.waitFor("mirrored", () -> !dnd.isChecked());
        // With a default of true, this fails if the key is missing instead of stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dnd", true));
        assertEquals(View.GONE, activity.dndBadge.getVisibility());
    }

    @Test
    public void divertAndOutOfOfficeBothWays() throws Exception {
        login("2001", "alpha1");
        ListPreference divertTo = activity.settingsFragment.findPreference("divertTo");
        // List value 1 makes the app send a stored number as followMeTo; the other login's number
        // below maps back to value 2.
        divertTo.setValue("1");
        Host.waitFor("divert to mobile", () -> "07700900001".equals(onServer("followMeTo")));
        ((ListPreference) activity.settingsFragment.findPreference("divertMode")).setValue("1");
        ((ListPreference) activity.settingsFragment.findPreference("outOfOffice")).setValue("1");
        Host.waitFor("mode and office", () -> "1".equals(onServer("followMe")) && "1".equals(onServer("outOfOffice")));

        Phone desk = phone("2001", "alpha1");
        desk.send("SET,User,followMeTo,01632960001");
        Host.waitFor("divert to home", () -> "2".equals(divertTo.getValue()));
        desk.send("SET,User,followMeTo,0999");
        // A number matching none of the known targets is stored as value 5.
        Host.waitFor("divert elsewhere", () -> "5".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("divertTo", "")));
        // an unknown target maps to "5", which the app does not send back
        Host.settle();
        // After settling, the server still holds the number the other login set, so the app did
        // not send value 5 back.
        assertEquals("0999", onServer("followMeTo"));
    }

    @Test
    public void callSelectTakesOverTheCallOnTheOtherLogin() throws Exception {
        Phone bob = phone("2002", "bravo2");
        Phone desk = phone("2001", "alpha1");
        login("2001", "alpha1");
        View buttonA = activity.findViewById(R.id.buttona);
        // The button starts invisible and in this test shows only once the other login has a
        // connected call.
        assertEquals(View.INVISIBLE, buttonA.getVisibility());
        desk.send("NEWCALL,,00000001");
        String rem = desk.expect("NEWCALL")[2];
        desk.send("DIAL," + rem + ",00000001,\"\",\"2002\",\"\"");
        String bobRem = bob.expect("NEWCALL")[2];
        // The second phone answers with its own reference and connects, so the desk login gets
        // inCONNECT.
        bob.send("NEWCALL," + bobRem + ",00000005");
        bob.send("CONNECT," + bobRem + ",00000005");
        desk.expect("inCONNECT");
        Host.waitFor("button a", () -> buttonA.getVisibility() == View.VISIBLE);
        assertTrue(activity.callselect);

        // Tapping the button makes the server remove the call from the desk login, and the app's
        // own call then reaches Connected.
        activity.onClick(buttonA);
        desk.expect("REMOVECALL");
        Host.waitFor("taken over", () -> activity.currentCall != null && activity.currentCall.state == CallRecord.CallState.Connected);
    }
}
