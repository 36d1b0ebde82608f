package com.evvevo.app.iPCS;

import android.telecom.CallAudioState;
import android.telecom.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;

/**
 * Telecom's audio routing for a connection (the host's part): it reports the routes the device
 * has, and keeps the route a connection asks for.
 */
@Implements(Connection.class)
public class AudioRoute {
    @RealObject
    Connection connection;
    public int requested = -1;

    @Implementation
    protected void setAudioRoute(int route) {
        requested = route;
    }

    public static AudioRoute of(Connection c) {
        return Shadow.extract(c);
    }

    /** Telecom telling the connection its audio state: on the earpiece, with a speaker. */
    public static void report(Connection c) throws Exception {
        Method m = Connection.class.getDeclaredMethod("setCallAudioState", CallAudioState.class);
        m.setAccessible(true);
        m.invoke(c, new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
    }
}
