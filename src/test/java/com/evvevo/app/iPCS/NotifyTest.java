/*
 * Checks the Partner service's foreground notification text as voicemail and missed-call counts
 * change, what tapping it does in MainActivity, and that stopping the activity puts the user into
 * quiet mode on the server. Each test logs in first, then reads the latest notification through
 * the Robolectric shadow of the service.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

/** The foreground notification, its tap, and quiet mode while the activity is stopped. */
public class NotifyTest extends ServerTest {

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationCountsVoicemailAndItsTapOpensHistory() {
        login("2001", "alpha1");
        Notification n = shadowOf(partner).getLastForegroundNotification();
        assertEquals("1 new voicemails", text(n));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("showHistory", tap.getAction());
        controller.newIntent(tap);
        assertEquals(1, activity.tabHost.getCurrentTab());
    }

    @Test
    public void missedCallsJoinTheTextUntilHistoryIsLeft() throws Exception {
        login("2001", "alpha1");
        Phone bob = phone("2002", "bravo2");
        bob.send("NEWCALL,,00000001");
        // The third field of the server's NEWCALL reply is the call reference that the later DIAL
        // and RELEASE commands must carry.
        String rem = bob.expect("NEWCALL")[2];
        bob.send("DIAL," + rem + ",00000001,\"\",\"2001\",\"\"");
        Host.waitFor("ringing", () -> !partner.calls.isEmpty());
        bob.send("RELEASE," + rem + ",00000001,16");
        // Releasing before any answer leaves a missed call, which joins the notification text and
        // brings the history badge to two: one missed call plus one voicemail.
        Host.waitFor("missed call", () -> partner.missedCalls == 1);
        assertEquals("1 missed calls, 1 new voicemails", text(shadowOf(partner).getLastForegroundNotification()));
        assertEquals("2", activity.historyBadge.getText().toString());

        // Visiting the history tab and then leaving it clears the missed count, leaving only the
        // voicemail in the text.
        activity.tabHost.setCurrentTab(1);
        activity.tabHost.setCurrentTab(0);
        assertEquals(0, partner.missedCalls);
        assertEquals("1 new voicemails", text(shadowOf(partner).getLastForegroundNotification()));
    }

    @Test
    public void noMessagesTextTapsToFavourites() {
        login("2003", "charlie3");
        Notification n = shadowOf(partner).getLastForegroundNotification();
        assertEquals("No new messages", text(n));
        activity.tabHost.setCurrentTab(4);
        controller.pause().stop();
        // The tap arrives while the activity is stopped on tab 4; with no messages it leads to tab
        // 0 once the activity resumes.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        controller.restart().resume();
        assertEquals(0, activity.tabHost.getCurrentTab());
    }

    @Test
    public void quietWhileStopped() {
        login("2001", "alpha1");
        controller.pause().stop();
        // Boolean.TRUE.equals makes a null result never count as quiet.
        Host.waitFor("quiet", () -> Boolean.TRUE.equals(server.quiet("2001")));
        controller.restart().resume();
        Host.waitFor("not quiet", () -> Boolean.FALSE.equals(server.quiet("2001")));
    }
}
