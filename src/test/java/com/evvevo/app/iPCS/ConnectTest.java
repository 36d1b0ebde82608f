package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import com.evvevo.partnerlibrary.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import pbxstub.PartnerServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    PartnerServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new PartnerServer(0, Paths.get("stubs/pbx-data.txt"));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.service.destroy();
        server.close();
    }

    @Test
    public void enabledLogsInAndSpeedDialsArrive() {
        Host.device(ConnectivityManager.TYPE_WIFI);
        Host.settings(server.port(), "2001", "alpha1", true);
        controller = Host.launch();
        MainActivity activity = controller.get();
        Partner partner = Host.service.get();
        Host.waitFor("speed dials", () -> activity.favouritesAdapter != null && activity.favouritesAdapter.getCount() > 0);
        assertEquals("Connected", partner.connectionStatus);
        assertEquals("Connected", activity.settingsFragment.findPreference("status").getSummary().toString());
    }
}
