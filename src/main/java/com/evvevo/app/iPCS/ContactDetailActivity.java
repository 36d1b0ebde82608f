/*
 * Shows the details of one contact as a list of "key:value" strings, which ContactDetailAdapter
 * turns into labelled rows. When the launching extras carry a non-empty "id", it is used as a
 * contacts lookup key. The contact's data rows are then queried on the spot, and only phones and
 * email addresses are kept. Otherwise a fixed set of extras keys is copied into the list. Tapping
 * a row whose key names a phone kind returns that number and the contact name to the caller and
 * finishes. The loader callbacks build the same query asynchronously and swap the result into
 * cursorAdapter.
 */
package com.evvevo.app.iPCS;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ContactDetailActivity";

    ListAdapter adapter;
    /**
     * Each entry is "key:value". The key picks the row label in ContactDetailAdapter and decides
     * whether a tap dials.
     */
    List<String> list;
    Uri contactUri;
    SimpleCursorAdapter cursorAdapter;
    /**
     * The only loader id onCreateLoader accepts; any other id gets null.
     */
    static final int DETAILS_QUERY_ID = 0;
    /**
     * Shared by the synchronous query in onCreate and the selection argument in onCreateLoader.
     */
    private String mLookupKey;

    /**
     * These are the raw Data column names. The contract constants read in onCreate (mimetype, the
     * number or address in data1, the type in data2) must resolve to columns listed here, or
     * getColumnIndex finds no column.
     */
    private static final String[] PROJECTION = {
            "_id",
            "mimetype",
            "data1",
            "data2",
            "data3",
            "data4",
            "data5",
            "data6",
            "data7",
            "data8",
            "data9",
            "data10",
            "data11",
            "data12",
            "data13",
            "data14",
            "data15"
    };

    /**
     * Matches every Data row of one contact through a single placeholder, which is filled from
     * mLookupKey.
     */
    @SuppressLint("InlinedApi")
    private static final String SELECTION =
            ContactsContract.Data.LOOKUP_KEY + " = ?";

    /**
     * Appends "param:text" only when the bundle exists and holds a non-empty string. For example,
     * "home" with value "123" adds "home:123", while a missing or empty value adds nothing.
     */
    void AddParam(List<String> list, Bundle bundle, String param) {
        String text = bundle != null ? bundle.getString(param) : null;

        if (text != null && text.length() > 0) list.add(param + ":" + text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        ListView listview = findViewById(R.id.contactDetailListView);

        Bundle bundle = getIntent().getExtras();

        String id = null;

        if (bundle != null) id = bundle.getString("id");

        // The lookup-key path is taken only for a non-null, non-empty id; anything else falls back
        // to copying extras.
        if (id != null && id.length() > 0) {
            mLookupKey = id;

            contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, id);

            list = new ArrayList<>();

            String text = bundle.getString("name");
            // The name row is always first, before any phone or email rows.
            list.add("name:" + text);

            // Get contact details.
            ContentResolver contentResolver = getContentResolver();
            // Phones and emails are gathered separately, so the final order is name, then all
            // phones, then all emails, whatever order the cursor returns.
            List<String> phones = new ArrayList<>();
            List<String> emails = new ArrayList<>();

            // The query runs synchronously on the calling thread, not through the loader.
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, new String[]{mLookupKey}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The mimetype column is common to all Data rows, so the Email constant works
                    // for phone rows too.
                    String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.MIMETYPE));

                    if (mimetype.compareTo(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) == 0) {
                        text = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        int type_int;
                        // TYPE is read as a string. A value that does not parse, including null,
                        // falls back to TYPE_MAIN, so the number still shows, labelled "main".
                        try {
                            type_int = Integer.parseInt(type);
                        }
                        catch (NumberFormatException e) {
                            Log.d(TAG, "onCreate - Invalid contact type: " + type);

                            type_int = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                        }
                        String type_text;

                        Log.d(TAG, "onCreate - phone number " + text + ", type " + type_int);

                        // Only home, mobile, work and main are kept; any other type gives an empty
                        // label and the row is dropped below. For example, type "2" with number
                        // "555" becomes "mobile:555".
                        switch (type_int) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: type_text = "home"; break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: type_text = "mobile"; break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: type_text = "work"; break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: type_text = "main"; break;
                            default: type_text = ""; break;
                        }

                        if (!type_text.isEmpty()) phones.add(type_text + ":" + text);
                    }
                    else if (mimetype.compareTo(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) == 0) {
                        text = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        Log.d(TAG, "onCreate - email address " + text + ", type " + type);

                        // The "mail" prefix matches the adapter's email label key, and empty
                        // addresses are skipped.
                        if (!text.isEmpty()) emails.add("mail:" + text);
                    }
                    else {
                        Log.d(TAG, "onCreate - mimetype " + mimetype);
                    }
                }

                list.addAll(phones);
                list.addAll(emails);

                // Clean up the cursor.
                cursor.close();
            }

            adapter = new ContactDetailAdapter(this, list);

            listview.setAdapter(adapter);
        }
        else {
            list = new ArrayList<>();

            AddParam(list, bundle, "name");
            AddParam(list, bundle, "description");
            AddParam(list, bundle, "company");
            AddParam(list, bundle, "number");
            AddParam(list, bundle, "home");
            AddParam(list, bundle, "mobile");
            AddParam(list, bundle, "spare1");
            AddParam(list, bundle, "spare2");
            AddParam(list, bundle, "mail");

            adapter = new ContactDetailAdapter(this, list);

            listview.setAdapter(adapter);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);

                // The limit of 2 keeps colons inside the value, so "mobile:+1:23" splits into
                // "mobile" and "+1:23".
                String[] args = item.split(":", 2);

                // Only phone keys act on a tap; name, description, company and mail rows do
                // nothing.
                if (args[0].equals("number") || args[0].equals("home") || args[0].equals("mobile") || args[0].equals("spare1") || args[0].equals("spare2") ||
                    args[0].equals("work") || args[0].equals("main")) {
                    Log.i(TAG, "Calling " + args[1]);

                    // The name is read again from the launching extras rather than from the list.
                    String name = getIntent().getExtras().getString("name");

                    if (name == null) name = "";

                    Intent intent = new Intent();

                    intent.putExtra("number", args[1]);
                    intent.putExtra("name", name);

                    // The caller receives result code 1 with "number" and "name" extras, and
                    // finish() returns control to it.
                    setResult(1, intent);

                    finish();
                }
            }
        });
    }

    /**
     * Builds the same lookup-key query as onCreate, but as a CursorLoader that runs in the
     * background.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case DETAILS_QUERY_ID:
                return new CursorLoader(
                        this,   // Context
                        ContactsContract.Data.CONTENT_URI,         // Table to query
                        PROJECTION,                                // Projection to return
                        SELECTION,                                 // Match on lookup key
                        new String[] { mLookupKey },               // Lookup key argument
                        null                                       // Default sort order
                );
            default:
                return null;
        }
    }

    /**
     * Called when a previously created loader has finished its load. Logs the column names
     * and moves the Cursor returned by the loader into the SimpleCursorAdapter.
     *
     * @param loader An instance of Loader<Cursor>.
     * @param data The Cursor containing query results.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String[] names = data.getColumnNames();
        for (int i = 0; i < data.getColumnCount(); ++i) {
            Log.d(TAG, String.format("onLoadFinished - column %d %s", i, names[i]));
        }

        cursorAdapter.swapCursor(data);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Release the previous Cursor from the adapter.
        cursorAdapter.swapCursor(null);
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
