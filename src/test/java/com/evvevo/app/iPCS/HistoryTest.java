/*
 * Drives the message history list in MainActivity against the server's data for one user. It reads
 * rows straight from the list adapter, samples icon colours, switches the missed filter and runs
 * actions through the detail screen. The helpers build fresh row views from the adapter, and
 * detail routes a tap through ServerTest.pickInDetail, so each test calls login first to fill
 * activity and partner.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.CallRecord;

import org.junit.Test;

/** The message list, its detail screen and its actions. */
public class HistoryTest extends ServerTest {

    /**
     * Passes no recycled view, so each call inflates a new row bound to the adapter's current data
     * and reflects a filter change at once.
     */
    View row(int position) {
        ListView list = activity.historyListView;
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Samples the centre pixel of the icon bitmap, so the tests compare one ARGB colour per
     * message kind instead of the drawable itself.
     */
    int icon(int position) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) row(position).findViewById(R.id.icon)).getDrawable();
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
    }

    String label(int position) {
        return ((TextView) row(position).findViewById(R.id.label)).getText().toString();
    }

    /**
     * The trailing comma makes the prefix match only the detail item whose action field is exactly
     * the given word.
     */
    void detail(int position, String action) {
        pickInDetail(activity.historyListView, position, HistoryDetailActivity.class, R.id.historyDetailListView, action + ",");
    }

    @Test
    public void listShowsIconsDeviceNamesAndMissedFilter() {
        DeviceContacts.install(new String[]{"Frankie Fisher", "frank", "2:01632960123"});
        login("2001", "alpha1");
        // Waits for the background history update to finish as well as for the count, so the
        // labels read next already carry the device contact's name.
        Host.waitFor("names", () -> activity.historyUpdateThread == null && activity.historyAdapter.getCount() == 7);
        assertEquals("Frankie Fisher ()", label(2));
        assertEquals("Bob Baker (Alice Voicemail)", label(4));
        assertEquals(0xffd62828, icon(0));   // missed call
        assertEquals(0xff2e9e3e, icon(1));   // answered call
        assertEquals(0xff3a7bd5, icon(4));   // new voicemail
        assertEquals(0xff8a8a8a, icon(5));   // old voicemail
        assertEquals(0xff9b59b6, icon(6));   // new sms

        // The missed filter narrows the same adapter, so positions shift and row 0 here is a
        // different entry than row 0 of the full list.
        activity.onButtonClicked(activity.findViewById(R.id.historyMissedButton));
        assertEquals(4, activity.historyAdapter.getCount());
        assertEquals("Bob Baker ()", label(0));
        activity.onButtonClicked(activity.findViewById(R.id.historyAllButton));
        assertEquals(7, activity.historyAdapter.getCount());
    }

    @Test
    public void callBackFromTheDetailScreen() throws Exception {
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        detail(0, "call");
        bob.expect("NEWCALL");
        assertEquals("2002", activity.currentCall.number);
    }

    @Test
    public void playingAVoicemailCallsTheMailboxAndMarksItOld() {
        login("2001", "alpha1");
        assertEquals(1, partner.newMessageCount);
        detail(4, "play");
        Host.waitFor("connected", () -> activity.currentCall != null && activity.currentCall.state == CallRecord.CallState.Connected);
        assertEquals("Alice Voicemail", activity.currentCall.name);
        Host.waitFor("marked old", () -> partner.newMessageCount == 0);
        assertEquals("Old", partner.messages.get(4).state);
    }

    @Test
    public void deleteGoesByGuidOrByTheMailbox() {
        login("2001", "alpha1");
        // The local list drops the row at once, while the server's copy shrinks later, hence the
        // wait.
        detail(0, "delete");
        assertEquals(6, partner.messages.size());
        Host.waitFor("server side", () -> server.users.get("2001").messages.size() == 6);
        // the old voicemail 18 has no GUID: it is deleted by calling the mailbox
        assertEquals("18", partner.messages.get(4).id);
        detail(4, "delete");
        Host.waitFor("deleted", () -> partner.messages.size() == 5);
        assertEquals(5, server.users.get("2001").messages.size());
        // Deleting by mailbox places a call, so the test also waits for that call to end.
        Host.waitFor("call ended", () -> activity.currentCall == null);
    }
}
