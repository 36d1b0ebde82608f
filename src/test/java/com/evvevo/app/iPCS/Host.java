package com.evvevo.app.iPCS;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telecom.TelecomManager;

import com.evvevo.partnerlibrary.CallRecord;
import com.evvevo.partnerlibrary.Partner;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * The host's part, as a device does it (shared/JOBS.md): the user granting permissions, a
 * connected Wi-Fi network, telecom letting calls through, and the system creating, binding and
 * starting the Partner service, which Robolectric leaves to the test.
 */
public final class Host {
    public static ServiceController<Partner> service;
    static final java.util.Set<CallRecord> shown = new java.util.HashSet<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions MainActivity asks for, and lets telecom place and add calls. */
    public static void device(int networkType) {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        TelecomManager tm = (TelecomManager) app().getSystemService(Context.TELECOM_SERVICE);
        shadowOf(tm).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        StartedServices.started.clear();
        service = Robolectric.buildService(Partner.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), Partner.class), service.get().onBind(new Intent()));
        network(networkType);
    }

    /** The user's server settings, stored as the server settings screen stores them. */
    public static void settings(int port, String user, String password, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("serverAddress", System.getProperty("pbx.address"))
                .putString("serverPort", String.valueOf(port))
                .putString("username", user)
                .putString("password", password)
                .putBoolean("enabled", enabled)
                .commit();
    }

    /** The launcher opening the app, and the system starting the service it asks for. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        startServices();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        startServices();
    }

    /** Runs the main looper for a moment, for what the server sends next. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor("a moment", () -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * The user answering the permission dialog the activity started, as the system delivers it;
     * gives the permission asked, or null when none was.
     */
    public static String answerPermission(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        String[] names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant) {
            shadowOf(app()).grantPermissions(names);
        }
        Intent result = new Intent();
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names);
        result.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return names[0];
    }

    /** The network the device is on now, with the sticky CONNECTIVITY_CHANGE broadcast. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        app().sendStickyBroadcast(intent);
    }

    /**
     * Telecom's part for incoming calls: asks each new incoming connection to show its UI, and
     * delivers the activity intent that starts to the running MainActivity (launched singleTask).
     */
    public static void telecomShowsIncoming(ActivityController<MainActivity> controller) {
        for (CallRecord cr : new java.util.ArrayList<>(service.get().calls)) {
            if (cr.state == CallRecord.CallState.Incoming && shown.add(cr)) {
                cr.onShowIncomingCallUi();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                controller.newIntent(intent);
            }
        }
        idle();
    }

    /** Delivers the startService calls made so far to the service, as the system would. */
    public static void startServices() {
        Intent intent;
        while ((intent = StartedServices.started.poll()) != null) {
            if (Partner.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }
}
