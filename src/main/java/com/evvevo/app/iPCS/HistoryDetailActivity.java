/*
 * Shows one call-history entry from the launching intent's extras as a list and returns the action
 * the user taps to whoever started this screen. Each row is a "key,value" string. The first rows
 * are the name, number and time details, followed by action rows chosen by the entry's type. The
 * adapter turns the key into a label and shows the value as the detail text. Tapping call, play or
 * delete finishes the activity with result 1, 2 or 3, each with a different set of extras.
 */
package com.evvevo.app.iPCS;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailActivity extends AppCompatActivity {
    List<String> list;
    ListAdapter adapter;

    /**
     * Adds a row only when the extra is present and non-empty, so a missing field produces no row
     * at all. For example, number "1234" becomes "number,1234".
     */
    void AddParam(List<String> l, Bundle b, String key){
        String value = b.getString(key);
        if (value != null && value.length() > 0) {
            l.add(key + "," + value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);

        Resources res = this.getResources();

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        list = new ArrayList<String>();

        AddParam(list, extra, "name");
        AddParam(list, extra, "number");
        AddParam(list, extra, "datetime");

        String id = extra.getString("id");
        String type = extra.getString("type");

        // Plain voice entries, outgoing voice entries and voice mails with an empty id get call
        // and delete. A voice mail with a non-empty id also gets play. Any other type gets no
        // action rows.
        if (type.equals("voice") || type.equals("voiceOut") || (type.equals("voiceMail") && id.length() == 0)) {
            list.add("call," + res.getString(R.string.history_call));
            list.add("delete," + res.getString(R.string.history_delete));
        } else if (type.equals("voiceMail")) {
            list.add("call," + res.getString(R.string.history_call));
            list.add("play," + res.getString(R.string.history_play));
            list.add("delete," + res.getString(R.string.history_delete));
        }

        adapter = new HistoryDetailAdapter(this, list);

        ListView listView = findViewById(R.id.historyDetailListView);
        listView.setAdapter(adapter);
        // Setup click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Only the key before the first comma is used here; detail values come from the
                // extras and not from the row text.
                String item = (String)parent.getItemAtPosition(position);
                String parts[] = item.split(",");

                Bundle extra = getIntent().getExtras();

                String number = extra.getString("number");
                String name = extra.getString("name");
                String messageId = extra.getString("id");
                String messageType = extra.getString("type");
                String mailbox = extra.getString("mailbox");
                String guid = extra.getString("guid");

                // A null name is sent back as an empty string, so the caller never receives a null
                // name.
                if (name == null) name = "";

                // Detail rows such as name, number and datetime match no case, so tapping them
                // does nothing.
                switch (parts[0]) {
                    case "call":
                        Log.i("HistoryDetailActivity", "Calling " + parts[1]);
                        Intent intent = new Intent();
                        intent.putExtra("number", number);
                        intent.putExtra("name", name);
                        intent.putExtra("type", messageType);
                        // The result code identifies the action (1 call, 2 play, 3 delete). Only
                        // delete also sends the guid.
                        setResult(1, intent);
                        finish();
                        break;
                    case "play":
                        Log.i("HistoryDetailActivity", "Calling !Collect");
                        Intent intent2 = new Intent();
                        intent2.putExtra("mailbox", mailbox);
                        intent2.putExtra("id", messageId);
                        intent2.putExtra("type", messageType);
                        setResult(2, intent2);
                        finish();
                        break;
                    case "delete":
                        Log.i("HistoryDetailActivity", "Calling !Delete");
                        Intent intent3 = new Intent();
                        intent3.putExtra("mailbox", mailbox);
                        intent3.putExtra("id", messageId);
                        intent3.putExtra("type", messageType);
                        intent3.putExtra("guid", guid);
                        setResult(3, intent3);
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Adapter over the activity's row list. It maps each row key to a label through a fixed bundle
     * built once in the constructor.
     */
    public class HistoryDetailAdapter extends BaseAdapter {

        private final Activity context;
        private final List<String> rows;
        private final Bundle bundle;

        public HistoryDetailAdapter(Activity context, List<String> rows) {
            this.context = context;
            this.rows = rows;
            Resources res = context.getResources();
            // Action keys map to an empty label, so action rows show their text only in the detail
            // column.
            bundle = new Bundle();
            bundle.putString("name", res.getString(R.string.history_name));
            bundle.putString("number", res.getString(R.string.history_number));
            bundle.putString("datetime", res.getString(R.string.history_time));
            bundle.putString("call", "");
            bundle.putString("play", "");
            bundle.putString("delete", "");
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < rows.size()) {
                return rows.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are handled by position through getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // New views are inflated and given a holder; recycled views reuse the holder stored in
            // their tag.
            if (view == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.contact_detail_row_layout, parent, false);

                // configure view holder
                holder = new ViewHolder();
                holder.text = view.findViewById(R.id.contactDetailLabel);
                holder.detail = view.findViewById(R.id.contactDetailText);
                // This layout has no image, so the holder's image field stays null.
                holder.image = null;
                view.setTag(holder);
            } else {
                // fill data
                holder = (ViewHolder)view.getTag();
            }

            String rowItem = rows.get(position);

            // split only at the first comma so values containing commas stay whole
            String parts[] = rowItem.split(",", 2);
            String text = bundle.getString(parts[0]);
            String detail = parts[1];

            // Action rows are drawn in white and detail rows in the light blue value, so the two
            // kinds stand apart.
            if (parts[0].equals("call") || parts[0].equals("play") || parts[0].equals("delete")) {
                holder.detail.setTextColor(Color.WHITE);
            } else {
                holder.detail.setTextColor(0xff85B5E5);
            }

            holder.text.setText(text);
            holder.detail.setText(detail);

            return view;
        }

        class ViewHolder {
            public TextView text;
            public ImageView image;
            public TextView detail;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

}
