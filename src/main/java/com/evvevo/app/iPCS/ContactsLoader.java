/*
 * Provides loader callbacks that query the id and display name of all contacts and feed the
 * resulting cursor into the SimpleCursorAdapter built in the constructor. onLoadFinished swaps the
 * new cursor in, and onLoaderReset swaps in null.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class ContactsLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final CursorAdapter mAdapter;
    private final Activity context;

    // Projection contains the columns we want.
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };

    /**
     * FROM and TO are parallel: the column at index i of FROM is shown in the view id at index i
     * of TO, here the display name in text1 of simple_list_item_1.
     */
    private static final String[] FROM =
            {
                    ContactsContract.Contacts.DISPLAY_NAME
            };

    private static final int[] TO =
            {
                    android.R.id.text1
            };

    public ContactsLoader(Activity context) {
        this.context = context;

        // The adapter starts with no cursor, and flags 0 turn off its own requery and content
        // observing, leaving updates to the loader.
        mAdapter = new SimpleCursorAdapter(
                context,
                android.R.layout.simple_list_item_1,
                null,
                FROM,
                TO,
                0
        );
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri = ContactsContract.Contacts.CONTENT_URI;

        // Queries all contacts.
        return new CursorLoader(context, contentUri, PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) { mAdapter.swapCursor(c); }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
