/*
 * Tests the dial pad on tab 3: digit buttons and their tone, the name shown for the number typed,
 * delete, dialling, and the copy and paste menu items. press works as in CallsTest: a click
 * through MainActivity.onClick, then an idle.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The dial pad: digits with tones, delete, name lookup, copy and paste, dialling. */
public class DialPadTest extends ServerTest {

    void press(int id) {
        activity.onClick(activity.findViewById(id));
        Host.idle();
    }

    @Test
    public void digitsToneLookupDeleteAndDial() throws Exception {
        // the device's speaker plays any tone for 200 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        DeviceContacts.install(new String[]{"Carol at home", "carol", "1:2003"});
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        activity.tabHost.setCurrentTab(3);
        press(R.id.button2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mediaPlayer).getState());
        press(R.id.button0);
        press(R.id.button0);
        press(R.id.button3);
        assertEquals("2003", activity.numberText.getText().toString());
        // 2003 belongs to Carol's device contact, so the device's name for the number is shown
        // once its lookup returns.
        Host.waitFor("device name", () -> "Carol at home".equals(activity.detailText.getText().toString()));

        // buttonc deletes the last digit and clears the name. Typing 2002, which no device contact
        // has, then shows the directory name.
        press(R.id.buttonc);
        assertEquals("200", activity.numberText.getText().toString());
        assertEquals("", activity.detailText.getText().toString());
        press(R.id.button2);
        // no device contact has 2002: the server's directory names it
        Host.waitFor("server name", () -> "Bob Baker".equals(activity.detailText.getText().toString()));

        press(R.id.buttonb);
        bob.expect("NEWCALL");
        assertEquals("2002", activity.currentCall.number);
    }

    @Test
    public void copyAndPasteKeepOnlyDialableCharacters() {
        login("2001", "alpha1");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("number", "+44 (0)1632-960*5#"));
        // Menu item 2 pastes, keeping only digits, * and #, so "+44 (0)1632-960*5#" becomes
        // "4401632960*5#". Item 1 then copies the dial text back over the clip "x".
        activity.onContextItemSelected(new RoboMenuItem(2));
        assertEquals("4401632960*5#", activity.numberText.getText().toString());
        cm.setPrimaryClip(ClipData.newPlainText("other", "x"));
        activity.onContextItemSelected(new RoboMenuItem(1));
        assertEquals("4401632960*5#", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
