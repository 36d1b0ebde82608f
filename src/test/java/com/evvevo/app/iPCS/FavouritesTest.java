/*
 * Tests the favourites list that login fills from the server. Row views are built through the
 * adapter's getView, icons are checked by their centre pixel, and taps go through performItemClick
 * followed by an idle. bobCallsCarol plays both ends of a call between two other users, so that
 * Alice's list shows their presence and offers pickup.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.CallRecord;
import com.evvevo.partnerlibrary.MyLog;

import org.junit.Test;

/** Favourites, groups, presence, pickup, park slots and the debug entry. */
public class FavouritesTest extends ServerTest {
    /**
     * Opaque ARGB colours compared with an icon's centre pixel: green for a free user, red for a
     * busy one, and orange for a ringing row while the adapter's flash flag is off.
     */
    static final int GREEN = 0xff2e9e3e, ORANGE = 0xfff08c00, RED = 0xffd62828;

    /**
     * Passing no view to reuse builds a fresh row each time, so every check reflects the adapter's
     * current data.
     */
    View row(int position) {
        ListView list = activity.favouritesListView;
        return list.getAdapter().getView(position, null, list);
    }

    int icon(int position) {
        ImageView image = row(position).findViewById(R.id.icon);
        BitmapDrawable d = (BitmapDrawable) image.getDrawable();
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
    }

    String label(int position) {
        return ((TextView) row(position).findViewById(R.id.label)).getText().toString();
    }

    void tap(int position) {
        ListView list = activity.favouritesListView;
        // The position is also passed as the row id.
        list.performItemClick(row(position), position, position);
        Host.idle();
    }

    /** Bob (2002) dials Carol (2003) from his own phone; Carol's phone alerts. */
    static String[] bobCallsCarol(Phone bob, Phone carol) throws Exception {
        // Bob opens a call with an empty reference and DIALs 2003 with the reference he gets back.
        // Carol echoes her NEWCALL with her location, receives the setup and alerts. Both
        // references are returned.
        bob.send("NEWCALL,,00000001");
        String rem = bob.expect("NEWCALL")[2];
        bob.send("DIAL," + rem + ",00000001,\"\",\"2003\",\"\"");
        String carolRem = carol.expect("NEWCALL")[2];
        carol.send("NEWCALL," + carolRem + ",00000007");
        carol.expect("inSETUP");
        carol.send("ALERTING," + carolRem + ",00000007");
        return new String[]{rem, carolRem};
    }

    @Test
    public void tapCallsTheNumber() throws Exception {
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        assertEquals("Bob Baker", label(0));
        assertEquals(GREEN, icon(0));
        tap(0);
        // Tapping Bob's row dials 2002. Bob's inSETUP carries Alice's name in field 3 and her
        // number in field 4, and the app switches to tab 3.
        String rem = bob.expect("NEWCALL")[2];
        bob.send("NEWCALL," + rem + ",00000003");
        String[] setup = bob.expect("inSETUP");
        assertEquals("Alice Archer", setup[3]);
        assertEquals("2001", setup[4]);
        assertEquals(3, activity.tabHost.getCurrentTab());
    }

    @Test
    public void groupOpensAndBackReturns() {
        login("2001", "alpha1");
        assertEquals("Sales", label(2));
        // Tapping the group row replaces the list with its two members and a Back row; tapping
        // Back restores the six top-level rows.
        tap(2);
        assertEquals(3, activity.favouritesAdapter.getCount());
        assertEquals("Dan Diaz", label(0));
        assertEquals("Eve Ellis", label(1));
        assertEquals("Back", label(2));
        tap(2);
        assertEquals(6, activity.favouritesAdapter.getCount());
    }

    @Test
    public void presenceShowsBusyAndRingingAndTapPicksUp() throws Exception {
        Phone bob = phone("2002", "bravo2");
        Phone carol = phone("2003", "charlie3");
        login("2001", "alpha1");
        bobCallsCarol(bob, carol);
        // Waits until the service is ringing or bit 0 of Carol's blfState is set. Bob's row is
        // then red, while Carol's is orange or red according to the adapter's flash flag.
        Host.waitFor("ringing", () -> partner.isRinging || (partner.favourites.get(1).blfState & 1) != 0);
        Host.settle();
        assertEquals(RED, icon(0));
        activity.favouritesAdapter.flash = false;
        assertEquals(ORANGE, icon(1));
        activity.favouritesAdapter.flash = true;
        assertEquals(RED, icon(1));

        // Tapping the ringing row picks up the call: it arrives at Alice, Bob connects to her,
        // Carol's leg is removed, and the current call names Bob.
        tap(1);
        incoming();
        bob.expect("inCONNECT");
        carol.expect("REMOVECALL");
        Host.waitFor("connected", () -> activity.currentCall != null && activity.currentCall.state == CallRecord.CallState.Connected);
        assertEquals("Bob Baker", activity.currentCall.name);
    }

    @Test
    public void parkSlotParksTheCallAndPicksItUp() throws Exception {
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        assertEquals("Park slot 1", label(3));
        assertEquals(100, partner.parkBase);
        // Bob calls Alice, who answers
        bob.send("NEWCALL,,00000001");
        String rem = bob.expect("NEWCALL")[2];
        bob.send("DIAL," + rem + ",00000001,\"\",\"2001\",\"\"");
        incoming();
        Host.waitFor("incoming screen", () -> activity.incomingCallActivityOpen);
        // Once the incoming screen is open, the call is answered directly through answerCall, with
        // no screen result.
        activity.answerCall(activity.currentCall);
        bob.expect("inCONNECT");

        // Tapping the park slot during the call parks it: Alice's call list empties, the slot's
        // status becomes 1, and the row shows the parked caller in red. A second tap brings it
        // back as an incoming call that connects, and the slot returns to status 0 and to its own
        // label.
        tap(3);
        Host.waitFor("parked", () -> partner.calls.isEmpty() && activity.filteredSpeeddials.get(3).status == 1);
        assertEquals("Bob Baker", label(3));
        assertEquals(RED, icon(3));
        tap(3);
        incoming();
        Host.waitFor("connected", () -> activity.currentCall != null && activity.currentCall.state == CallRecord.CallState.Connected);
        Host.waitFor("slot free", () -> activity.filteredSpeeddials.get(3).status == 0);
        assertEquals("Park slot 1", label(3));
    }

    @Test
    public void debugEntryEnablesTheLogAndOpensIt() {
        login("2001", "alpha1");
        assertEquals("Debug log", label(5));
        // After the tap, the log contains the SPEEDDIALEND message received at login, and an
        // activity has been started for a result.
        tap(5);
        assertTrue(MyLog.readLogs().toString().contains("Received Message: SPEEDDIALEND"));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
