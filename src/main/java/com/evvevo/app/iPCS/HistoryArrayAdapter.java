/*
 * Renders Message history entries as rows with a title, a "number - datetime" detail line and an
 * icon. The icon depends on the message type, then on answered or state. Views are inflated once
 * per row and kept in a ViewHolder, which is stored in the row's tag.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.Message;

import java.util.List;

public class HistoryArrayAdapter extends ArrayAdapter<Message> {
    static class ViewHolder {
        public TextView text;
        public TextView detail;
        public ImageView image;
    }

    private final Activity context;
    private final List<Message> messages;

    public HistoryArrayAdapter(Activity context, List<Message> all) {
        super(context, R.layout.detail_row_layout, all);
        this.context = context;
        this.messages = all;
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

        Message message = messages.get(position);

        // An empty name falls back to the number. For example, name "", number "201" and mailbox
        // "1" give "201 (1)".
        if (message.name.length() > 0) {
            viewHolder.text.setText(message.name+" ("+message.mailbox+")");
        } else {
            viewHolder.text.setText(message.number+" ("+message.mailbox+")");
        }

        viewHolder.detail.setText(message.number+" - "+message.datetime);

        // A voiceMail with an empty id is treated like an incoming call and shown by answered.
        // Only voiceMail entries with an id reach the mailbox branch below.
        if (message.type.equals("voice") || (message.type.equals("voiceMail") && message.id.length() == 0)) {
            if (message.answered) {
                viewHolder.image.setImageResource(R.drawable.answeredcall);
            } else {
                viewHolder.image.setImageResource(R.drawable.missedcall);
            }
        } else if (message.type.equals("voiceOut")) {
            if (message.answered) {
                viewHolder.image.setImageResource(R.drawable.outansweredcall);
            } else {
                viewHolder.image.setImageResource(R.drawable.outmissedcall);
            }
        } else if (message.type.equals("voiceMail")) {
            // Only the exact state "Old" shows the read icon; any other state shows the new icon.
            if (message.state.equals("Old")) {
                viewHolder.image.setImageResource(R.drawable.messageold);
            } else {
                viewHolder.image.setImageResource(R.drawable.messagenew);
            }
        } else if (message.type.equals("sms")) {
            if (message.state.equals("Old")) {
                viewHolder.image.setImageResource(R.drawable.smsold);
            } else {
                viewHolder.image.setImageResource(R.drawable.smsnew);
            }
        }

        return rowView;
    }
}
