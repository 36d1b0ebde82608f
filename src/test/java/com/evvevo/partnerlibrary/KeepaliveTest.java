package com.evvevo.partnerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evvevo.app.iPCS.Host;
import com.evvevo.app.iPCS.ServerTest;

import org.junit.Test;

import java.lang.reflect.Field;

/** The keepalive: three unanswered keepalives count as a lost connection. */
public class KeepaliveTest extends ServerTest {

    @Test
    public void unansweredKeepalivesDisconnectAndReconnect() throws Exception {
        login("2001", "alpha1");
        // three keepalives sent without an answer, then the timer runs again
        Field retryCount = Partner.class.getDeclaredField("retryCount");
        retryCount.setAccessible(true);
        retryCount.setInt(partner, 3);
        // on a worker thread, as the timer's pool runs it; the failure is handled on the main thread
        Thread pool = new Thread(partner.new KeepaliveTask());
        pool.start();
        pool.join();
        assertEquals("Connected", partner.connectionStatus);
        Host.idle();
        assertEquals("Disconnected", partner.connectionStatus);
        assertFalse(partner.started);
        Host.waitFor("reconnect", () -> "Connected".equals(partner.connectionStatus));
    }
}
