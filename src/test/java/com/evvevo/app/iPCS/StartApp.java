package com.evvevo.app.iPCS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvevo.partnerlibrary.Partner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import pbxstub.PartnerServer;

/**
 * The start (README): runs the stand-in partner server from stubs/ on this machine and the app in
 * Robolectric, with the host's and the user's part only, then prints what the tabs show and saves
 * a picture of each tab under target/. Run by `mvn -B test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is 0 unless the property pbx.port is set; with 0 the system picks a free port,
        // and server.port() reads it back for the settings.
        try (PartnerServer server = new PartnerServer(Integer.getInteger("pbx.port", 0), Paths.get("stubs/pbx-data.txt"))) {
            Host.device(ConnectivityManager.TYPE_WIFI);
            Host.settings(server.port(), System.getProperty("pbx.user", "2001"), System.getProperty("pbx.password", "alpha1"), true);
            MainActivity activity = Host.launch().get();
            Partner partner = Host.service.get();
            // Login counts as done only when the history adapter exists, holds at least one row
            // and historyUpdateThread is null again, so the history is printed after its update
            // has finished.
            Host.waitFor("login", () -> activity.historyAdapter != null && activity.historyAdapter.getCount() > 0
                    && activity.historyUpdateThread == null);
            print("Favourites", activity.favouritesListView);
            print("History", activity.historyListView);
            System.out.println("== Settings");
            for (String key : new String[]{"version", "server", "extension", "status", "address"}) {
                androidx.preference.Preference p = activity.settingsFragment.findPreference(key);
                // A preference with no summary prints its title alone.
                System.out.println("  " + p.getTitle() + (p.getSummary() == null ? "" : ": " + p.getSummary()));
            }
            System.out.println("== Notification: " + partner.connectionStatus);
            int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5};
            // Each tab is selected and the main looper idled before the picture is taken, so the
            // work the switch posts has run; tab index i is saved from the view tabs[i].
            for (int i = 0; i < tabs.length; i++) {
                activity.tabHost.setCurrentTab(i);
                Host.idle();
                save(activity.findViewById(tabs[i]), "target/start-tab" + (i + 1) + ".png");
            }
        }
    }

    /**
     * Prints one line per adapter row, asking the adapter for a new view (no view to reuse) and
     * collecting its texts into the line.
     */
    static void print(String title, ListView list) {
        System.out.println("== " + title);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder sb = new StringBuilder("  ");
            texts(adapter.getView(i, null, list), sb);
            System.out.println(sb);
        }
    }

    /**
     * Walks the view tree depth first in child order and appends each TextView's text followed by
     * two spaces; buttons are TextViews, so their labels appear too, while other leaf views add
     * nothing.
     */
    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append("  ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * The root is measured and laid out at exactly 1080 by 1920 pixels so the tab gets a size; the
     * bitmap then takes the tab's own size, at least 1 by 1, because createBitmap rejects a zero
     * size.
     */
    static void save(View view, String path) throws IOException {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (root.getBackground() != null) {
            // the window's background, which lies behind the tab
            root.getBackground().setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            root.getBackground().draw(canvas);
        }
        // The tab draws at its own origin, over the window background already in the bitmap.
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + path);
    }
}
