/*
 * Tests the contacts tab, tab 2, for both sources: the server directory, searched as text is
 * typed, and the device's contacts from DeviceContacts, with their section index and name filter.
 * callFromDetail opens a listed contact's detail screen and calls the row of one kind.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The server's directory and the device's contacts, their detail screen, calling. */
public class ContactsTest extends ServerTest {

    void callFromDetail(int position, String kind) {
        // pickInDetail opens ContactDetailActivity for the list row at position and picks the
        // detail row labelled with the kind followed by ":".
        pickInDetail(activity.contactsListView, position, ContactDetailActivity.class, R.id.contactDetailListView, kind + ":");
    }

    @Test
    public void directorySearchAsYouTypeAndCallFromDetail() {
        login("2001", "alpha1");
        activity.tabHost.setCurrentTab(2);
        ((EditText) activity.findViewById(R.id.text_search)).setText("fish");
        // Typing "fish" narrows the directory to one entry, and that entry's mobile number is the
        // one called.
        Host.waitFor("search", () -> activity.systemContactsAdapter.getCount() == 1);
        assertEquals("Frank Fisher", activity.contacts.get(0).name);
        callFromDetail(0, "mobile");
        assertEquals("07700900123", activity.currentCall.number);
    }

    @Test
    public void detailScreenWithoutExtrasShowsNoRows() {
        // Started without extras, the detail screen has no contact to show, so its list has no
        // rows.
        ListView rows = Robolectric.buildActivity(ContactDetailActivity.class).setup().get().findViewById(R.id.contactDetailListView);
        assertEquals(0, rows.getCount());
    }

    @Test
    public void phoneContactsWithIndexFilterAndDataRows() {
        // The three contacts are inserted out of order, and one name is lower case. The list puts
        // Anna first, and the indexer maps section 2 (B) to position 1 and section 26 (Z) to
        // position 2, so "bert" is indexed under B. "3" is Phone.TYPE_WORK, which is the number
        // "work" picks later.
        DeviceContacts.install(
                new String[]{"Zed Zulu", "zed", "2:07700900999"},
                new String[]{"Anna Able", "anna", "2:07700900111", "3:2002", "mail:anna@example.com"},
                new String[]{"bert Brown", "bert", "1:01632960555"});
        login("2001", "alpha1");
        activity.tabHost.setCurrentTab(2);
        activity.onButtonClicked(activity.findViewById(R.id.contactsPhoneButton));
        Host.waitFor("device contacts", () -> activity.contactsListView.getAdapter() != null && activity.contactsListView.getAdapter().getCount() == 3);
        Cursor first = (Cursor) activity.contactsListView.getAdapter().getItem(0);
        assertEquals("Anna Able", first.getString(first.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        SectionIndexer index = (SectionIndexer) activity.contactsListView.getAdapter();
        assertEquals(1, index.getPositionForSection(2));   // B
        assertEquals(2, index.getPositionForSection(26));  // Z

        ((EditText) activity.findViewById(R.id.text_search)).setText("ann");
        Host.waitFor("filtered", () -> activity.contactsListView.getAdapter().getCount() == 1);
        callFromDetail(0, "work");
        assertEquals("2002", activity.currentCall.number);
    }
}
