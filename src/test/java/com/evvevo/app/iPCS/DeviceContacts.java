/*
 * Answers contacts queries from an in-memory SQLite database. install registers the provider under
 * the contacts authority and fills it, onCreate builds the two tables, and query maps each URI to
 * a table and to any extra where clause. Each data row copies its contact's lookup key and display
 * name, so lookups by key and by phone number are answered from the data table alone. Insert,
 * update and delete change nothing.
 */
package com.evvevo.app.iPCS;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's contacts provider (the host's part): contacts with lookup keys and
 * their data rows (phones, emails) in an in-memory SQLite database, answering the queries the
 * app makes: the contact list and its name filter, phone lookup, and data rows by lookup key.
 */
public class DeviceContacts extends ContentProvider {
    /**
     * The codes 1 to 4 choose the branch in query; any other URI gets null.
     */
    static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static final String A = ContactsContract.AUTHORITY;

    static {
        URIS.addURI(A, "contacts", 1);
        URIS.addURI(A, "contacts/filter/*", 2);
        URIS.addURI(A, "phone_lookup/*", 3);
        URIS.addURI(A, "data", 4);
    }

    SQLiteDatabase db;

    /** Registers the provider with the device's contacts: each {name, lookup key, kind:value...}. */
    public static DeviceContacts install(String[]... contacts) {
        // setupContentProvider creates the provider and runs onCreate, so db exists before the
        // inserts below.
        DeviceContacts provider = Robolectric.setupContentProvider(DeviceContacts.class, A);
        for (String[] c : contacts) {
            ContentValues v = new ContentValues();
            v.put("display_name", c[0]);
            v.put("lookup", c[1]);
            long id = provider.db.insert("contacts", null, v);
            for (int i = 2; i < c.length; i++) {
                // Each "kind:value" is split at its first colon. "mail" makes a work email row;
                // any other kind is parsed as the phone type number, so "2:07700900123" is a phone
                // of type 2, and a non-numeric kind throws NumberFormatException.
                String[] kind = c[i].split(":", 2);
                ContentValues d = new ContentValues();
                d.put("contact_id", id);
                d.put("lookup", c[1]);
                d.put("display_name", c[0]);
                if (kind[0].equals("mail")) {
                    d.put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    d.put("data2", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                } else {
                    d.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    d.put("data2", Integer.parseInt(kind[0]));
                }
                d.put("data1", kind[1]);
                provider.db.insert("data", null, d);
            }
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
        // The columns data1 to data15 match the contacts contract's generic data columns, so
        // projections that name them resolve.
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, display_name TEXT, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(")").toString());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URIS.match(uri)) {
            case 1:
                qb.setTables("contacts");
                return qb.query(db, projection, selection, args, null, null, sort);
            case 2:
                qb.setTables("contacts");
                // The last path segment is wrapped in % so that names containing it match; "ann"
                // matches "Anna Able", since SQLite's LIKE ignores ASCII case.
                qb.appendWhere("display_name LIKE ?");
                return qb.query(db, projection, selection, with("%" + uri.getLastPathSegment() + "%", args), null, null, sort);
            case 3:
                qb.setTables("data");
                qb.appendWhere("mimetype = ? AND data1 = ?");
                // The phone lookup ignores the caller's projection and returns contact_id as _id
                // with the display name. The nested with() calls give the MIME type, then the
                // number, then the caller's arguments, in the order of the where clause's
                // placeholders.
                return qb.query(db, new String[]{"contact_id AS _id", "display_name"}, selection,
                        with(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, with(uri.getLastPathSegment(), args)), null, null, sort);
            case 4:
                qb.setTables("data");
                return qb.query(db, projection, selection, args, null, null, sort);
            default:
                return null;
        }
    }

    /** The value for the provider's own where clause, ahead of the caller's arguments. */
    static String[] with(String first, String[] args) {
        // With null or no caller arguments, the result has one element, the provider's own value.
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = first;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
