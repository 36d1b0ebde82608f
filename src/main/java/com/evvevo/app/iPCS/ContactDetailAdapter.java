/*
 * Renders the "key:value" strings built by ContactDetailActivity as two-line rows: a localized
 * label for the key and the value under it. The constructor fills a Bundle that maps each known
 * key to its string resource. getView splits each row and looks its key up in that Bundle.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ContactDetailAdapter extends BaseAdapter {
    /**
     * Caches a row's views on the row itself, so recycled rows skip findViewById; image is left
     * null.
     */
    class ViewHolder {
        public TextView text;
        public TextView detail;
        public ImageView image;
    }

    private final Activity context;
    private final List<String> rows;
    /**
     * Maps row keys to label strings, covering every key either path of the activity produces,
     * including "work" and "main" from phone types.
     */
    private final Bundle bundle;

    public ContactDetailAdapter(Activity context, List<String> rows) {
        this.context = context;
        this.rows = rows;

        Resources resources = context.getResources();

        bundle = new Bundle();

        bundle.putString("name", resources.getString(R.string.contact_name));
        bundle.putString("description", resources.getString(R.string.contact_description));
        bundle.putString("company", resources.getString(R.string.contact_company));
        bundle.putString("number", resources.getString(R.string.contact_extension));
        bundle.putString("home", resources.getString(R.string.contact_home));
        bundle.putString("mobile", resources.getString(R.string.contact_mobile));
        bundle.putString("spare1", resources.getString(R.string.contact_spare1));
        bundle.putString("spare2", resources.getString(R.string.contact_spare2));
        bundle.putString("mail", resources.getString(R.string.contact_email));
        bundle.putString("work", resources.getString(R.string.contact_work));
        bundle.putString("main", resources.getString(R.string.contact_main));
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Returns null past the end instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        if (position < rows.size()) {
            return rows.get(position);
        } else {
            return null;
        }
    }

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        ViewHolder viewHolder;

        // A null view means a new row is inflated and its holder attached; otherwise the holder is
        // taken from the recycled row's tag.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.contact_detail_row_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = rowView.findViewById(R.id.contactDetailLabel);
            viewHolder.detail = rowView.findViewById(R.id.contactDetailText);
            viewHolder.image = null;

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        String row = rows.get(position);

        // "mail:a@b" gives label key "mail" and detail "a@b". A row without a colon gets an empty
        // detail, and a key not in the bundle gets a null label.
        String[] parts = row.split(":", 2);

        String label = bundle.getString(parts[0]);

        String detail;

        if (parts.length > 1) detail = parts[1];
        else detail = "";

        viewHolder.text.setText(label);
        viewHolder.detail.setText(detail);

        return rowView;
    }
}
