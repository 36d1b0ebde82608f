/*
 * Renders SpeedDial entries as rows with a name, a detail line and an icon. The detail text and
 * icon are chosen by checking the shortcode, then the number, then the blfState bits, in that
 * order. The flash field picks orange or red for entries with the lowest state bit set. Views are
 * inflated once per row and kept in a ViewHolder, which is stored in the row's tag.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.SpeedDial;

import java.util.List;

public class FavouriteArrayAdapter extends ArrayAdapter<SpeedDial> {
    /**
     * Read on every getView; it switches entries whose blfState has bit 1 set between the orange
     * and red icons.
     */
    boolean flash = false;

    static class ViewHolder {
        public TextView text;
        public TextView detail;
        public ImageView image;
    }

    private final Activity context;
    private final List<SpeedDial> speeddials;

    public FavouriteArrayAdapter(Activity context, List<SpeedDial> all) {
        super(context, R.layout.detail_row_layout, all);
        this.context = context;
        this.speeddials = all;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        ViewHolder viewHolder;

        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.detail_row_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.text = rowView.findViewById(R.id.label);
            viewHolder.detail = rowView.findViewById(R.id.detail);
            viewHolder.image = rowView.findViewById(R.id.icon);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // A position past the end of the list gets a blank row with the red icon instead of an
        // exception.
        if (position < speeddials.size()) {
            SpeedDial speeddial = speeddials.get(position);
            viewHolder.text.setText(speeddial.name);

            // Shortcode checks come first, so a group header or "debug" entry is shown that way
            // even if its number starts with "slot".
            if (speeddial.shortcode.startsWith("GH:") || speeddial.shortcode.startsWith("GRPHDR:")) {
                viewHolder.detail.setText("");
                viewHolder.image.setImageResource(R.drawable.folder);
            } else if (speeddial.shortcode.contentEquals("debug")) {
                viewHolder.detail.setText("Display debug log");
                viewHolder.image.setImageResource(R.drawable.folder);
            } else if (speeddial.number.startsWith("slot")) {
                viewHolder.detail.setText("");
                // Status 0 shows park1 and status 1 shows park2. Any other status sets no icon, so
                // a recycled row keeps its previous image.
                if (speeddial.status == 0) {
                    viewHolder.image.setImageResource(R.drawable.park1);
                } else if (speeddial.status == 1) {
                    viewHolder.image.setImageResource(R.drawable.park2);
                }
            } else {
                viewHolder.detail.setText(speeddial.number);

                // BLF state bits select the presence icon.
                if ((speeddial.blfState & 1) != 0) {
                    if (!flash) {
                        viewHolder.image.setImageResource(R.drawable.favourite_orange);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.favourite_red);
                    }
                } else if ((speeddial.blfState & 2) != 0) {
                    viewHolder.image.setImageResource(R.drawable.favourite_red);
                } else if ((speeddial.blfState & 4) != 0) {
                    viewHolder.image.setImageResource(R.drawable.favourite_red);
                } else {
                    viewHolder.image.setImageResource(R.drawable.favourite_green);
                }
            }
        } else {
            viewHolder.text.setText("");
            viewHolder.detail.setText("");
            viewHolder.image.setImageResource(R.drawable.favourite_red);
        }

        return rowView;
    }
}
