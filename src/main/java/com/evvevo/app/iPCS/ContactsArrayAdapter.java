/*
 * Shows Contact objects as rows, with the name on the first line and the description on the
 * second. Views are inflated once per row and kept in a ViewHolder, which is stored in the row's
 * tag for reuse.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.Contact;

import java.util.List;

public class ContactsArrayAdapter extends ArrayAdapter<Contact> {
    static class ViewHolder {
        public TextView text;
        public TextView detail;
        public ImageView image;
    }

    private final Activity context;
    private final List<Contact> contacts;

    public ContactsArrayAdapter(Activity context, List<Contact> all) {
        super(context, R.layout.contact_row_layout, all);
        this.context = context;
        // getView reads positions from this same list that was handed to the superclass.
        this.contacts = all;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        ViewHolder viewHolder;

        // Inflation and the holder setup happen only for new rows; recycled rows reuse the holder
        // from their tag.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.contact_row_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = rowView.findViewById(R.id.label);
            viewHolder.detail = rowView.findViewById(R.id.detail);
            viewHolder.image = null;

            // The detail colour is set only at inflation, and recycled rows keep it because
            // nothing else changes it.
            viewHolder.detail.setTextColor(0xFF85B5E5);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        Contact contact = contacts.get(position);
        viewHolder.text.setText(contact.name);
        viewHolder.detail.setText(contact.description);

        if (viewHolder.image != null) viewHolder.image.setImageResource(R.drawable.favourite_green);

        return rowView;
    }
}
