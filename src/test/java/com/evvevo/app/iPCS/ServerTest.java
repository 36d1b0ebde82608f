package com.evvevo.app.iPCS;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.evvevo.partnerlibrary.CallRecord;
import com.evvevo.partnerlibrary.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import pbxstub.PartnerServer;

/** A test against the stand-in partner server, with the app launched as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    public PartnerServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Partner partner;
    public final List<Phone> phones = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new PartnerServer(0, Paths.get("stubs/pbx-data.txt"));
    }

    @After
    public void stopAll() throws Exception {
        for (Phone phone : phones) {
            phone.close();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.idle();
        if (Host.service != null) {
            Host.service.destroy();
            Host.service = null;
        }
        server.close();
    }

    /** Launches the app on Wi-Fi with the user's settings, enabled. */
    public void launch(String user, String password) {
        Host.device(ConnectivityManager.TYPE_WIFI);
        Host.settings(server.port(), user, password, true);
        controller = Host.launch();
        activity = controller.get();
        partner = Host.service.get();
    }

    /** Launches the app and waits until it has logged in and has the message list. */
    public void login(String user, String password) {
        launch(user, password);
        int messages = server.users.get(user).messages.size();
        Host.waitFor("login", () -> "Connected".equals(partner.connectionStatus)
                && !partner.favourites.isEmpty() && partner.messages.size() == messages);
        Host.settle();
    }

    /**
     * Taps a row of a list in MainActivity, which opens a detail screen for a result; taps the
     * row there whose item starts with the prefix, and hands the screen's result back.
     */
    public void pickInDetail(ListView list, int position, Class<? extends Activity> screen, int listId, String prefix) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity detail = Robolectric.buildActivity(screen, started.intent).setup().get();
        ListView rows = detail.findViewById(listId);
        for (int i = 0; i < rows.getCount(); i++) {
            if (((String) rows.getItemAtPosition(i)).startsWith(prefix)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        assertTrue(detail.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    /** Waits for an incoming call to reach the app, then does telecom's part for it. */
    public void incoming() {
        Host.waitFor("incoming call", () -> {
            for (CallRecord cr : partner.calls) {
                if (cr.state == CallRecord.CallState.Incoming) {
                    return true;
                }
            }
            return false;
        });
        Host.telecomShowsIncoming(controller);
    }

    /** A second party, logged in to the server with the protocol. */
    public Phone phone(String user, String password) throws Exception {
        Phone phone = new Phone(server.port(), user, password);
        phones.add(phone);
        return phone;
    }
}
