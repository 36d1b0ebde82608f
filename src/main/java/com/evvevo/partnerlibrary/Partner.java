/*
 * Runs a long-lived Android service that keeps a TLS connection to a call server, logs in and
 * exchanges comma-separated command lines, which become 4-byte-header frames once the server
 * answers BINARY. Call records, speed-dial and BLF favourites, message history and contact search
 * results are all driven from those commands. A reader thread parses incoming bytes and posts each
 * line to a Handler on the main thread, where recvCommand runs, while a sender thread drains the
 * txq queue to the socket. From Android Q the calls go through a self-managed Telecom phone
 * account. On earlier versions the service runs call audio itself: a capture thread records 20 ms
 * frames that are encoded as Opus, G.722 or A-law, and a playback thread pulls 10 ms frames from
 * the rxq jitter buffer. Connectivity broadcasts, keepalive and reconnect timers with a doubling
 * backoff, and the startTask/stopTask pair guarded by the started flag decide when a connection
 * exists.
 */
package com.evvevo.partnerlibrary;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.ITelephony;
import com.evvevo.partnerlibrary.CallRecord.CallState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Bound clients get this instance through LocalBinder, and other code can reach the most recently
 * created one through get(). Most public fields are settings the app fills in before starting the
 * service, or lists it reads back after the PartnerActivity update callbacks. The reader thread
 * hands each received line and its own disconnect to the main looper through MyHandler, and
 * captured audio reaches sendAudio through AudioHandler.
 */
public class Partner extends Service
{
    /**
     * Connection settings. startTask returns early while serverAddress is null or empty. MySender
     * copies user and password into the LOGIN line each time a connection starts, so changes apply
     * on the next connect.
     */
    public String serverAddress;
    public int serverPort = 5000;
    public String user;
    public String password;
    public String serial;

    /**
     * Device identifier read from Settings.Secure.ANDROID_ID in onCreate; it is this value, not
     * the public serial field, that goes into the LOGIN line.
     */
    private String serial2;
    public int versionCode = 0;
    public String versionName;
    /**
     * With the default true, startTask connects only when the active network is TYPE_WIFI. Change
     * it through setWifiOnly so that an open connection is stopped or started to match.
     */
    public boolean wifiOnly = true;

    /**
     * Callback target for call, list and status updates; every use checks it for null, so the
     * service keeps working with no screen attached.
     */
    public PartnerActivity activity = null;
    /**
     * Activity class opened for incoming calls when the Telecom framework is not used, and the
     * target of the notification's tap intent; while it is null, neither intent is built.
     */
    public Class activityClass = null;

    static {
        // Loads the JNI library behind the native Opus and G.722 methods at the end of the class;
        // it runs once, when the class is initialised, before any of those methods can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * True from the moment startTask launches the reader thread until stopTask has joined it;
     * startTask refuses to start a second connection while it is set.
     */
    public boolean started = false;

    /**
     * Server-fed lists. favourites is rebuilt between SPEEDDIALBEGIN and SPEEDDIALEND and updated
     * by BLFITEM. contacts is rebuilt between CONTACTSEARCHBEGIN and CONTACTSEARCHEND, and
     * messages between MESSAGELISTBEGIN and MESSAGELISTEND. All are created in onCreate and set to
     * null in onDestroy.
     */
    public List<SpeedDial> favourites;
    public List<Contact> contacts;
    /**
     * Every call record the service knows, found by loc_cr or rem_cr. Records leave only on the
     * server's REMOVECALL or when stopTask clears the list, not on releaseCall.
     */
    public List<CallRecord> calls;
    public ArrayList<Message> messages;
    /**
     * Copied from the last BLFITEM that matched a favourite. It is true only when that item was an
     * rg entry with pickup allowed, so a later bz or park item that matches sets it back to false.
     */
    public boolean isRinging = false;
    /**
     * Counters shown in the notification. missedCalls grows when an unanswered incoming call is
     * removed. newMessageCount counts unread voicemails in the last message list, plus calls that
     * failed to start under Telecom or were rejected during a cellular call.
     */
    public int missedCalls = 0;
    public int newMessageCount = 0;
    /**
     * Park slot mapping, set from GET User replies. A favourite numbered slotN with N at or above
     * parkOffset maps to parkBase + N, and a lower N is used as is. With parkBase 700 and
     * parkOffset 1, slot3 is compared with park slot 703; with parkOffset 5 it is compared with 3.
     */
    public int parkBase = 0;
    public int parkOffset = 0;

    /**
     * Feature bit masks built from the Feature constants. The client offers 9 in LOGIN, which is
     * FeatureSSL plus FeatureG722, and the BINARY reply's mask is ANDed with it. A server offering
     * 25 (SSL, G.722 and Opus) therefore ends with 9, which enables G.722 but not Opus.
     */
    int clientFeatures = 9;
    int serverFeatures = 1;

    /**
     * Codec choice negotiated per connection. Both flags are cleared at startTask and at LOGGED IN
     * AS and set from the BINARY reply. startAudio reads them and prefers Opus, then G.722, then
     * A-law.
     */
    boolean supports_g722 = false;
    boolean supports_opus = false;

    /**
     * Filters used only on the A-law path. startAudio creates them when neither Opus nor G.722 was
     * negotiated, and stopAudio drops them; a null filter makes the A-law converters skip
     * filtering.
     */
    Filter infilter = null;
    Filter outfilter = null;

    /**
     * Collected while the speed-dial list arrives. SPEEDDIALBEGIN clears it, a SPEEDDIAL entry
     * whose shortcode is debug sets it, and SPEEDDIALEND passes it to MyLog.enable.
     */
    boolean debug = false;

    /**
     * Marks a disconnect that stopTask asked for. socketDisconnected then skips the reconnect,
     * removes the foreground notification instead, and clears the flag.
     */
    private boolean stopping = false;

    /**
     * Two pool threads run KeepaliveTask, ConnectTask and StatsTask, so the run() methods of those
     * tasks execute off the main thread.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(2);

    /**
     * Holds either the next five-minute KeepaliveTask or, after a disconnect, the pending
     * ConnectTask, so a single cancel in stopTask or socketDisconnected stops whichever one is
     * waiting.
     */
    private ScheduledFuture<?> keepaliveTimer = null;
    /**
     * Ten-second follow-up scheduled by each KeepaliveTask run. retryCount counts keepalives sent
     * since the last reply; a KEEPALIVE or KEEPALIVEOK from the server cancels the follow-up and
     * resets the count.
     */
    private ScheduledFuture<?> retryTimer = null;
    private int retryCount = 0;

    /**
     * Once-a-second StatsTask, started on the first BLFEND of a connection and cancelled in
     * stopTask and socketDisconnected.
     */
    private ScheduledFuture<?> statsTimer = null;

    /**
     * wakeLock is a proximity screen-off lock held while calls are active. incomingCallWakeLock
     * wakes the screen for an incoming call and is acquired with a ten-minute timeout. Both stay
     * null if PowerManager is unavailable, and every use checks for that.
     */
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager.WakeLock incomingCallWakeLock = null;

    /**
     * quiet is the last quietMode setting and is replayed after each BINARY reply. ready is set by
     * onStartCommand and cleared by stopService; network events start a connection only while it
     * is true, and updateNotification does nothing until it is.
     */
    private boolean quiet = false;
    private boolean ready = false;

    /**
     * Seconds to wait before the next reconnect attempt, reset to 5 on each login. After each
     * failure it doubles while below 300, so the waits run 5, 10, 20, 40, 80, 160, 320 and then
     * stay at 320.
     */
    private int retryTimeout = 5;

    /**
     * nextCallId only grows, so each call record gets a fresh local reference. activeCalls counts
     * records whose active flag is set. Its change from 0 to 1 takes the wake lock and, without
     * Telecom, starts audio; its return to 0 releases the wake locks and stops audio.
     */
    private int nextCallId = 0;
    private int activeCalls = 0;

    /**
     * Used only before Android Q. The listener sets gsmCall while a cellular call rings or is off
     * hook, and inSETUP rejects new incoming calls while it is true.
     */
    private TelephonyManager tm = null;
    private PhoneStateListener psl = null;
    private boolean gsmCall = false;
    /**
     * Number from the last lookupNameForNumber, compared against each CONTACTSPECIFIC reply.
     */
    private String lookupNumber;

    /**
     * Company identifier sent in PARK and PICKUP commands. It starts as the default shown and is
     * replaced by field 9 of LOGGED IN AS, going back to that default when the field is empty.
     */
    private String company_guid = "00000000-0000-0000-0000-000000000000";

    /**
     * Receive jitter buffer of 160-sample frames, 10 ms each at 16 kHz. The reader thread fills it
     * and the playback thread drains it, both under its lock. rxqOk holds playback back until the
     * queue has built up; StatsTask reports and resets the overrun and underrun counters.
     */
    private final Queue<short[]> rxq = new LinkedList<>();
    private int rxq_overrun = 0;
    private int rxq_underrun = 0;
    private boolean rxqOk = false;

    private boolean isSpeaker = false;

    private PartnerConnectionService connectionService = null;
    private TelecomManager telecomManager = null;
    private PhoneAccount phoneAccount = null;
    private PhoneAccountHandle phoneAccountHandle = null;

    private final int androidVersionToUseTelecomManager = Build.VERSION_CODES.Q;
    private boolean useTelecomManager = false;

    /**
     * Caps the queue at 24 frames (240 ms) by dropping the oldest frame and counting an overrun.
     * Playback is enabled when a frame arrives while 3 or more are already queued. Starting empty,
     * the first three puts leave it off and the fourth turns it on, leaving 4 frames (40 ms)
     * buffered.
     */
    private void rxqPut(short[] frame)
    {
        synchronized (rxq)
        {
            if (rxq.size() >= 24)
            {
                rxq.poll();
                rxq_overrun++;
            }
            else if (rxq.size() >= 3)
            {
                if (!rxqOk)
                {
                    rxqOk = true;
                }
            }
            rxq.add(frame);
        }
    }

    /**
     * Returns null while playback is held back, and the caller plays silence instead. Finding the
     * queue empty while playback is enabled counts an underrun and holds playback back again, so
     * after a gap the buffer must refill to 4 frames before sound resumes.
     */
    private short[] rxqGet()
    {
        synchronized (rxq)
        {
            if (!rxqOk)
            {
                return null;
            }
            short[] frame = rxq.poll();
            if (frame == null)
            {
                rxqOk = false;
                rxq_underrun++;
            }
            return frame;
        }
    }

    /**
     * Empties the buffer and holds playback back. startAudio and the playback thread's exit call
     * it so that no frames from an earlier call are played.
     */
    private void rxqFlush()
    {
        synchronized (rxq)
        {
            rxq.clear();
            rxqOk = false;
        }
    }

    /**
     * Created by a field initialiser while the service is constructed, so it is bound to the main
     * thread's looper. Message 0 carries one protocol line for recvCommand, and message 1 reports
     * a closed socket to socketDisconnected. The reader thread sends both, so commands are handled
     * in arrival order on the main thread rather than on the reader.
     */
    static class MyHandler extends Handler
    {
        Partner partner;

        MyHandler(Partner service)
        {
            partner = service;
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (msg.what == 0)
            {
                String command = (String) msg.obj;
                partner.recvCommand(command);
            }
            else if (msg.what == 1)
            {
                partner.socketDisconnected();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Reader thread running MyRunnable. stopThread is checked only between reads, so stopTask also
     * stops the sender, whose exit closes the socket and unblocks a pending read.
     */
    private Thread thread = null;
    private boolean stopThread = false;
    private MyHandler handler = new MyHandler(this);
    private SSLSocket socket = null;
    private InputStream nis = null;
    /**
     * connected and secured describe the current socket. binary is switched on by the reader when
     * it sees the BINARY reply line, and it decides both how sendCommand frames output and how
     * recvData parses input.
     */
    private OutputStream nos = null;
    boolean connected = false;
    boolean secured = false;
    boolean binary = false;
    /**
     * Outgoing byte arrays drained by MySender. txq_count counts queued arrays plus the wake-up
     * tokens that the stop paths add without queuing data, so after a stop the sender's wait check
     * sees a non-zero count and does not block again.
     */
    private boolean stopSender = false;
    private final Queue<byte[]> txq = new LinkedList<>();
    private int txq_count = 0;

    /**
     * Connectivity as last reported by broadcasts. currentNetworkType is -1 while disconnected,
     * and the stored type lets onNetworkConnected spot a move onto Wi-Fi.
     */
    private boolean networkConnected = false;
    private int currentNetworkType = -1;
    private String currentNetworkTypeName;

    /**
     * Running byte totals of Opus data received from the server and produced by the encoder.
     */
    private long rx_data_opus;
    private long tx_data_opus;

    /**
     * Handles connectivity changes. A connected network goes to onNetworkConnected. A disconnected
     * one reaches onNetworkDisconnected only when EXTRA_NO_CONNECTIVITY says nothing else is up,
     * so a hand-over between networks does not drop the connection here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (networkInfo.isConnected())
                {
                    MyLog.d("Partner", "onReceive CONNECTIVITY_ACTION - network type " + networkInfo.getTypeName() + " connected");
                    onNetworkConnected(networkInfo);
                }
                else
                {
                    NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    if (otherNetworkInfo == null)
                    {
                        MyLog.d("Partner", "onReceive CONNECTIVITY_ACTION - network type " + networkInfo.getTypeName() + " disconnected");
                    }
                    else
                    {
                        MyLog.d("Partner", "onReceive CONNECTIVITY_ACTION - network type " + networkInfo.getTypeName() + " disconnected, connecting to " + otherNetworkInfo.getTypeName());
                    }
                    if (noConnectivity)
                    {
                        onNetworkDisconnected(networkInfo);
                    }
                }
            }
        }
    };

    public Partner()
    {
    }

    /**
     * Clearing ready first means later connectivity broadcasts will not reconnect and
     * notifications stop updating.
     */
    public void stopService()
    {
        ready = false;
        stopTask();
    }

    /**
     * Acts only when the setting actually changes and the active network is not Wi-Fi. Turning it
     * on then stops the current mobile connection. Turning it off starts one if a network is up
     * and the service is ready. On Wi-Fi both values allow the connection, so nothing is done.
     */
    public void setWifiOnly(boolean state)
    {
        if (state == wifiOnly)
        {
            return;
        }
        wifiOnly = state;
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            // already using WiFi
        }
        else
        {
            if (wifiOnly)
            {
                MyLog.d("Partner", "setWifiOnly - changed to true, stopping connection...");
                stopTask();
            }
            else if (networkConnected && ready)
            {
                MyLog.d("Partner", "setWifiOnly - changed to false, starting connection...");
                startTask();
            }
        }
    }

    /**
     * The first connected broadcast records the network and starts a connection if ready. Later
     * broadcasts restart the connection only when moving from a non-Wi-Fi network onto Wi-Fi; a
     * move from Wi-Fi to mobile keeps the existing socket.
     */
    public void onNetworkConnected(NetworkInfo networkInfo)
    {
        MyLog.i("Partner", "onNetworkConnected");
        if (!networkConnected)
        {
            networkConnected = true;
            currentNetworkType = networkInfo.getType();
            currentNetworkTypeName = networkInfo.getTypeName();
            if (ready)
            {
                startTask();
            }
        }
        else
        {
            if ((currentNetworkType != ConnectivityManager.TYPE_WIFI) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
            {
                // switch to WiFi
                MyLog.i("Partner", "onNetworkConnected - moving from " + currentNetworkTypeName + " to " + networkInfo.getTypeName());
                currentNetworkType = networkInfo.getType();
                currentNetworkTypeName = networkInfo.getTypeName();
                if (ready)
                {
                    stopTask();
                    startTask();
                }
            }
        }
    }

    /**
     * Acts once per loss of network. It clears the stored network, shows the disconnected status
     * and, if ready, stops the connection. ready itself is kept, so the next connected broadcast
     * reconnects.
     */
    public void onNetworkDisconnected(NetworkInfo networkInfo)
    {
        MyLog.i("Partner", "onNetworkDisconnected");
        if (networkConnected)
        {
            networkConnected = false;
            currentNetworkType = -1;
            currentNetworkTypeName = "";
            updateConnectionStatus(R.string.ipcs_status_disconnected);
            if (ready)
            {
                stopTask();
            }
        }
    }

    /**
     * Stops the connection but leaves ready set, so a later network change or ConnectTask can
     * reconnect.
     */
    public void disconnect()
    {
        MyLog.i("Partner", "disconnect");
        updateConnectionStatus(R.string.ipcs_status_disconnecting);
        stopTask();
    }

    public void clearMissedCalls()
    {
        missedCalls = 0;
        updateMissedCallNotification();
    }

    /**
     * The setting is stored even while offline and is sent after the next BINARY reply. Leaving
     * quiet mode also asks the server to resend the speed-dial and BLF lists.
     */
    public void quietMode(boolean q)
    {
        quiet = q;
        if (!connected)
        {
            return;
        }
        sendCommand(String.format("QUIET,%d\n", quiet ? 1 : 0));
        if (!quiet)
        {
            sendCommand("SPEEDDIALSTART\n");
            sendCommand("BLFSTART\n");
        }
    }

    /**
     * Creates a record with the next local reference and adds it to calls before anything is sent.
     * Follow it with an outgoingCall method or sendNewCall so the server learns of the call.
     */
    public CallRecord newCall()
    {
        CallRecord cr = new CallRecord(this);
        cr.loc_cr = ++nextCallId;
        calls.add(cr);
        return cr;
    }

    /**
     * Announces the call with an empty remote reference and the local one as 8 hex digits, so
     * loc_cr 26 goes out as NEWCALL,,0000001a. Only when a name or number is set does it also make
     * the call current and send DIAL; pickups leave both empty and send NEWCALL alone.
     */
    public void sendNewCall(CallRecord cr)
    {
        sendCommand(String.format("NEWCALL,,%08x\n", cr.loc_cr));
        if ((cr.number.length() > 0) || cr.name.length() > 0)
        {
            sendCommand(String.format("CURRENTCALL,%s,%08x\n", cr.rem_cr, cr.loc_cr));
            sendCommand(String.format("DIAL,%s,%08x,\"%s\",\"%s\",\"%s\"\n", cr.rem_cr, cr.loc_cr, cr.name, cr.number, cr.remextn));
        }
    }

    public void outgoingCall(CallRecord cr, String number)
    {
        cr.number = number;
        cr.name = "";
        cr.remextn = "";
        outgoingCall(cr);
    }

    /**
     * A null remote extension is sent as an empty quoted field.
     */
    public void outgoingCall(CallRecord cr, String number, String remoteExtension)
    {
        cr.number = number;
        cr.name = "";
        cr.remextn = (remoteExtension == null ? "" : remoteExtension);
        outgoingCall(cr);
    }

    /**
     * Dials by name only; the number is left empty, so DIAL carries just the name and extension.
     */
    public void outgoingCallByName(CallRecord cr, String name, String remoteExtension)
    {
        cr.number = "";
        cr.name = name;
        cr.remextn = (remoteExtension == null ? "" : remoteExtension);
        outgoingCall(cr);
    }

    /**
     * With the Telecom framework, the call is placed on this app's phone account with loc_cr under
     * callRef in the extras, and nothing is sent to the server here. Without CALL_PHONE permission
     * it returns without placing the call. If placeCall throws, the record is released, counted in
     * newMessageCount and the badges are refreshed. Without the framework, the call is announced
     * straight to the server.
     */
    private void outgoingCall(CallRecord cr)
    {
        if (useTelecomManager)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
            try
            {
                Log.d("Partner", "outgoingCall - placeCall account:" + phoneAccount.getLabel());
                Uri uri = Uri.parse("tel:" + cr.number);
                Bundle bundle = new Bundle();
                bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                Bundle extras = new Bundle();
                extras.putInt("callRef", cr.loc_cr);
                bundle.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
                telecomManager.placeCall(uri, bundle);
            }
            catch (Exception ex)
            {
                releaseCall(cr);
                newMessageCount++;
                updateMissedCallNotification();
                if (activity != null)
                {
                    activity.updateBadges();
                }
            }
        }
        else
        {
            sendNewCall(cr);
        }
    }

    /**
     * Marks the call as ringing at the far end and stops the local ringing tone that the playback
     * thread plays.
     */
    public void alertingCall(CallRecord cr)
    {
        ringing = false;

        cr.state = CallState.Ringing;
        sendCommand(String.format("ALERTING,%s,%08x\n", cr.rem_cr, cr.loc_cr));
    }

    /**
     * Only the first call to become active acquires the wake lock and, without the Telecom
     * framework, starts audio. Answering an already active call just sends CONNECT again. With the
     * framework, the record is also set active.
     */
    public void answerCall(CallRecord cr)
    {
        ringing = false;

        if (!cr.active)
        {
            cr.active = true;
            if (++activeCalls == 1)
            {
                if ((wakeLock != null) && !wakeLock.isHeld())
                {
                    wakeLock.acquire();
                }
                if (!useTelecomManager)
                {
                    startAudio();
                }
            }
        }

        cr.answered = true;
        cr.state = CallState.Connected;
        sendCommand(String.format("CONNECT,%s,%08x\n", cr.rem_cr, cr.loc_cr));

        if (useTelecomManager)
        {
            Log.i("Partner", "answerCall - cr.setActive()");
            cr.setActive();
        }
    }

    /**
     * Removes the call's share of activeCalls, and the last active call releases both wake locks
     * and stops audio. Release code 31 is sent unless, under the Telecom framework, an incoming
     * call is rejected before it connects, which sends 21. The record stays in calls until the
     * server's REMOVECALL.
     */
    public void releaseCall(CallRecord cr)
    {
        ringing = false;

        if (cr.active)
        {
            cr.active = false;
            if (--activeCalls == 0)
            {
                if ((wakeLock != null) && wakeLock.isHeld())
                {
                    Log.i("Partner", "releaseCall - releasing wakeLock");
                    wakeLock.release();
                }
                if ((incomingCallWakeLock != null) && incomingCallWakeLock.isHeld())
                {
                    Log.i("Partner", "releaseCall - releasing incoming call wakeLock");
                    incomingCallWakeLock.release();
                }
                stopAudio();
            }
        }

        int releaseReason = 31;

        if (useTelecomManager)
        {
            if (cr.incoming && cr.state != CallState.Connected)
            {
                cr.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                releaseReason = 21;
            }
            else
            {
                cr.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            }
            cr.destroy();
        }

        cr.state = CallState.Disconnected;
        sendCommand(String.format("RELEASE,%s,%08x,%d\n", cr.rem_cr, cr.loc_cr, releaseReason));
    }

    /**
     * Parks the call in the given slot, sending the company identifier and an empty field; a null
     * record sends nothing.
     */
    public void parkCall(CallRecord cr, int slot)
    {
        if (cr != null)
        {
            sendCommand(String.format("PARK,%s,%08x,\"%s\",\"%s\",%d\n", cr.rem_cr, cr.loc_cr, company_guid, "", slot));
        }
    }

    /**
     * Picks up from a park slot. The new record is announced with no name or number, so
     * sendNewCall sends only NEWCALL, and PICKUP then names the slot.
     */
    public void pickupCall(int slot)
    {
        CallRecord cr = newCall();
        sendNewCall(cr);
        sendCommand(String.format("PICKUP,%s,%08x,\"%s\",\"\",%d\n", cr.rem_cr, cr.loc_cr, company_guid, slot));
    }

    /**
     * Picks up a call on a speed-dial entry with slot 0. The call is named by its BLF name when
     * one was reported, otherwise by the speed-dial name.
     */
    public void pickupCall(SpeedDial speedDial)
    {
        CallRecord cr = newCall();
        String number = speedDial.number;
        String name = speedDial.name;
        if (speedDial.blfName.length() > 0)
        {
            name = speedDial.blfName;
        }
        sendNewCall(cr);
        sendCommand(String.format("PICKUP,%s,%08x,\"%s\",\"%s\",%d\n", cr.rem_cr, cr.loc_cr, name, number, 0));
    }

    /**
     * Tells the server which call is current; null sends an empty remote reference and local
     * 00000000. With the Telecom framework the new call is set active and the old one put on hold.
     */
    public void currentCall(CallRecord newCall, CallRecord oldCall)
    {
        if (newCall != null)
        {
            sendCommand(String.format("CURRENTCALL,%s,%08x\n", newCall.rem_cr, newCall.loc_cr));
        }
        else
        {
            sendCommand(String.format("CURRENTCALL,,%08x\n", 0));
        }
        if (useTelecomManager)
        {
            Log.i("Partner", "currentCall - cr.setActive()");
            if (newCall != null)
            {
                newCall.setActive();
            }
            if (oldCall != null)
            {
                oldCall.setOnHold();
            }
        }
    }

    /**
     * TRANSFER lists the receiving call's references first, then the transferred call's; nothing
     * is sent unless both records are given.
     */
    public void transferCall(CallRecord callToBeTransferred, CallRecord callToReceiveTransfer)
    {
        if ((callToBeTransferred != null) && (callToReceiveTransfer != null))
        {
            sendCommand(String.format("TRANSFER,%s,%08x,%s,%08x\n", callToReceiveTransfer.rem_cr, callToReceiveTransfer.loc_cr, callToBeTransferred.rem_cr, callToBeTransferred.loc_cr));
        }
    }

    public void conferenceCall(CallRecord cr)
    {
        sendCommand(String.format("CONFERENCE,%s,%08x\n", cr.rem_cr, cr.loc_cr));
    }

    /**
     * Read by the playback thread on each 30 ms block to mix in the call-waiting tone.
     */
    public void setCallWaiting(boolean waiting)
    {
        this.waiting = waiting;
    }

    /**
     * Read by the capture thread, which replaces each captured frame with zeros while it is set,
     * so the server keeps receiving frames.
     */
    public void setMute(boolean mute)
    {
        audioMute = mute;
    }

    /**
     * Results come back as CONTACTSEARCHBEGIN, CONTACT lines and CONTACTSEARCHEND, which rebuild
     * contacts and notify the activity.
     */
    public void contactSearch(String searchCriteria)
    {
        sendCommand(String.format("CONTACTSEARCH,\"%s\"\n", searchCriteria));
    }

    /**
     * The three fields go out unquoted.
     */
    public void setValue(String type, String name, String value)
    {
        sendCommand(String.format("SET,%s,%s,%s\n", type, name, value));
    }

    /**
     * Sends the delete, then removes the first local message with that GUID straight away instead
     * of waiting for a new list. If a message was found, it refreshes the notification, history
     * and badges.
     */
    public void deleteMessageWithGUID(String messageGUID)
    {
        sendCommand(String.format("MESSAGEDELETE,\"%s\"\n", messageGUID));
        Message message = null;
        for (Message m : messages)
        {
            if (m.guid.compareTo(messageGUID) == 0)
            {
                message = m;
                break;
            }
        }
        if (message != null)
        {
            messages.remove(message);
            updateMissedCallNotification();
            if (activity != null)
            {
                activity.updateHistory();
                activity.updateBadges();
            }
        }
    }

    public void sendDigit(CallRecord cr, char digit)
    {
        sendCommand(String.format("DIALDIGITS,\"%s\",%08x,\"%c\"\n", cr.rem_cr, cr.loc_cr, digit));
    }

    /**
     * Does nothing while offline. The number is remembered so that a CONTACTSPECIFIC reply
     * matching any of its phone fields is reported to the activity.
     */
    public void lookupNameForNumber(String number)
    {
        if (!connected)
        {
            return;
        }
        Log.d("Partner", "lookupNameForNumber - number " + number);
        lookupNumber = number;
        sendCommand("NAMELOOKUP," + number + "\n");
    }

    /**
     * Set in onCreate, so get() returns null until the service has been created.
     */
    private static Partner thePartner;

    public static Partner get()
    {
        return thePartner;
    }

    /**
     * Sets up state that lasts for the service's lifetime: the lists, wake locks, the connectivity
     * receiver, the A-law tables and tone clips. It also registers either a self-managed Telecom
     * phone account (Android Q and later) or a listener for cellular calls. No connection is made
     * until onStartCommand sets ready.
     */
    @Override
    public void onCreate()
    {
        serial2 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("Partner", "onCreate - serial " + serial2);

        thePartner = this;

        favourites = new ArrayList<>();
        messages = new ArrayList<>();
        contacts = new ArrayList<>();
        calls = new ArrayList<>();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        {
            // The proximity lock turns the screen off near the ear during calls; the other wakes
            // the device and screen for an incoming call.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "iPCS:wakeLock");
            incomingCallWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "iPCS:incoming");
        }

        // listen for changes to network connectivity
        IntentFilter intentFilter = new IntentFilter();
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which the receiver
        // matches on.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(receiver, intentFilter);

        // Must run before audio starts, since the A-law converters and the tone clips depend on
        // the tables it loads.
        loadResources();

        // use the Telecom framework where available, otherwise watch for GSM calls
        if (Build.VERSION.SDK_INT >= androidVersionToUseTelecomManager)
        {
            useTelecomManager = true;
            telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
            // The account label comes from the notification title string. The account is
            // self-managed, so the app supplies its own call screen and audio, and it accepts tel:
            // URIs.
            String appName = getResources().getString(R.string.ipcs_notification_title);
            ComponentName cn = new ComponentName(getApplicationContext(), PartnerConnectionService.class);
            phoneAccountHandle = new PhoneAccountHandle(cn, appName);
            phoneAccount = PhoneAccount.builder(phoneAccountHandle, appName)
                    .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.notification2_36))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .setAddress(Uri.parse("tel:" + user))
                    .build();
            Log.d("Partner", "onCreate - registerPhoneAccount " + phoneAccount.getLabel());
            telecomManager.registerPhoneAccount(phoneAccount);
        }
        else
        {
            Log.d("Partner", "onCreate - setting up PhoneStateListener");
            psl = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    Log.i("PhoneStateListener", String.format("onCallStateChanged state %d, number %s", state, incomingNumber));

                    switch (state)
                    {
                        case TelephonyManager.CALL_STATE_IDLE:
                        {
                            // no GSM calls in progress
                            gsmCall = false;
                            break;
                        }
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        {
                            gsmCall = true;
                            break;
                        }
                        case TelephonyManager.CALL_STATE_RINGING:
                        {
                            // reject the ringing GSM call while VoIP calls are active
                            if (activeCalls > 0)
                            {
                                try
                                {
                                    // getITelephony is a hidden TelephonyManager method, so it is
                                    // reached by reflection. Any failure is only logged and the
                                    // cellular call keeps ringing, while gsmCall is still set.
                                    Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
                                    m.setAccessible(true);
                                    ITelephony telephonyService = (ITelephony) m.invoke(tm);
                                    if (telephonyService != null)
                                    {
                                        telephonyService.endCall();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Log.e("PhoneStateListener", "TelephonyManager exception: " + ex.toString());
                                }
                            }
                            gsmCall = true;
                            break;
                        }
                    }
                }
            };
            // listen for GSM calls
            tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            {
                tm.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * Sets ready and tries to connect; START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("Partner", "onStartCommand");
        ready = true;
        startTask();
        return START_STICKY;
    }

    /**
     * Linear scans of calls: the first match wins and null means no record matched.
     */
    public CallRecord findCallByLocalId(int localId)
    {
        for (CallRecord cr : calls)
        {
            if (cr.loc_cr == localId)
            {
                return cr;
            }
        }
        return null;
    }

    public CallRecord findCallByRemoteId(String remoteId)
    {
        for (CallRecord cr : calls)
        {
            if (cr.rem_cr.equals(remoteId))
            {
                return cr;
            }
        }
        return null;
    }

    /**
     * Splits on commas that are followed by an even number of double quotes, so quoted fields may
     * contain commas: SPEEDDIAL,"Smith, J",x splits into three fields. Fields keep their quotes,
     * which removeQuotes strips. Each command below reads its fields from fixed positions.
     */
    private void recvCommand(String message)
    {
        MyLog.i("Partner", "Received Message: " + message);
        String[] fields = message.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
        String cmd = fields[0];
        int len = fields.length;

        if (cmd.equals("LOGGED IN AS"))
        {
            // Field 9 holds the company identifier. A successful login resets the reconnect
            // backoff and asks for binary mode; until the BINARY reply arrives, commands still
            // travel as text lines.
            company_guid = fields[9];
            if (company_guid.length() == 0)
            {
                company_guid = "00000000-0000-0000-0000-000000000000";
            }
            retryTimeout = 5;
            updateConnectionStatus(R.string.ipcs_status_connected);
            if (activity != null)
            {
                activity.partnerLoggedIn();
            }
            supports_g722 = false;
            supports_opus = false;
            sendCommand("BINARY\n");
        }
        else if (cmd.equals("NOT LOGGED IN"))
        {
            // The login was refused: the connection is closed through stopTask, which joins the
            // reader thread before returning, and the activity is told.
            updateConnectionStatus(R.string.ipcs_status_loggedOut);
            stopTask();
            stopping = false;
            if (activity != null)
            {
                activity.partnerLoggedOut();
            }
        }
        else if (cmd.equals("KEEPALIVE"))
        {
            // The server probed the client. The client answers, then treats the probe like a
            // reply: it cancels the retry, resets the count and pushes its own next keepalive five
            // minutes out.
            sendCommand("KEEPALIVEOK\n");
            if (retryTimer != null)
            {
                Log.i("Partner", "retryTimer cancel");
                retryTimer.cancel(false);
                retryTimer = null;
            }
            retryCount = 0;
            MyLog.i("Partner", "keepaliveTimer schedule 5 minutes");
            if (keepaliveTimer != null)
            {
                keepaliveTimer.cancel(false);
            }
            keepaliveTimer = threadPool.schedule(new KeepaliveTask(), 300, TimeUnit.SECONDS);
        }
        else if (cmd.equals("KEEPALIVEOK"))
        {
            // Reply to the client's KEEPALIVE: cancels the pending retry, resets the unanswered
            // count and schedules the next probe in 300 seconds.
            if (retryTimer != null)
            {
                Log.i("Partner", "retryTimer cancel");
                retryTimer.cancel(false);
                retryTimer = null;
            }
            retryCount = 0;
            MyLog.i("Partner", "keepaliveTimer schedule 5 minutes");
            if (keepaliveTimer != null)
            {
                keepaliveTimer.cancel(false);
            }
            keepaliveTimer = threadPool.schedule(new KeepaliveTask(), 300, TimeUnit.SECONDS);
        }
        else if (cmd.equals("BINARY"))
        {
            // Field 1 is the server's feature mask in decimal, and ANDing it with clientFeatures
            // keeps only the features both ends offer. After that the initial lists are requested,
            // or quiet mode is restated.
            if (len > 1)
            {
                serverFeatures = Integer.parseInt(fields[1], 10);
                serverFeatures &= clientFeatures;
                if ((serverFeatures & FeatureG722) != 0)
                {
                    supports_g722 = true;
                }
                if ((serverFeatures & FeatureOpus) != 0)
                {
                    supports_opus = true;
                }
            }
            if (quiet)
            {
                sendCommand("QUIET,1\n");
            }
            else
            {
                sendCommand("SPEEDDIALSTART\n");
                sendCommand("BLFSTART\n");
            }
        }
        else if (cmd.equals("NEWCALL"))
        {
            // Field 1 is the client's hex local reference or empty, and field 2 the server's
            // reference. An empty or zero local reference means the server started the call, so a
            // record is found or created and echoed back with its local reference, for example
            // NEWCALL,r1,00000005. Otherwise the line answers the client's own NEWCALL and fills
            // in the remote reference.
            int loc_cr = 0;
            if (fields[1].length() != 0)
            {
                loc_cr = Integer.parseInt(fields[1], 16);
            }
            String rem_cr = fields[2];
            if (loc_cr == 0)
            {
                CallRecord cr = findCallByRemoteId(rem_cr);
                if (cr == null)
                {
                    cr = new CallRecord(this);
                    cr.loc_cr = ++nextCallId;
                    cr.rem_cr = rem_cr;
                    calls.add(cr);
                }
                sendCommand(String.format("NEWCALL,%s,%08x\n", cr.rem_cr, cr.loc_cr));
                if (activity != null)
                {
                    activity.newCall(cr);
                }
            }
            else
            {
                CallRecord cr = findCallByLocalId(loc_cr);
                if (cr != null)
                {
                    cr.rem_cr = rem_cr;
                    // for a call that is not a pickup and has a name or number, make it the current call
                    if ((cr.pickupSlot == 0) && ((cr.number.length() != 0) || (cr.name.length() != 0)))
                    {
                        sendCommand(String.format("CURRENTCALL,%s,%08x\n", cr.rem_cr, cr.loc_cr));
                    }
                }
            }
        }
        else if (cmd.equals("inSETUP"))
        {
            // Fields: 2 remote reference, 3 and 4 caller name and number, 5 and 6 local name and
            // number, 7 ring tune, and optional field 11 the auto-answer flag; quoted fields are
            // stripped.
            String rem_cr = fields[2];
            String from = removeQuotes(fields[3]);
            String number = removeQuotes(fields[4]);
            String localFrom = removeQuotes(fields[5]);
            String localNumber = removeQuotes(fields[6]);
            int tune = Integer.parseInt(fields[7], 10);
            int autoanswer = 0;
            if (fields.length > 11)
            {
                autoanswer = Integer.parseInt(fields[11], 10);
            }
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                cr.name = from;
                cr.number = number;
                cr.localName = localFrom;
                cr.localNumber = localNumber;
                cr.tune = tune;
                cr.autoanswer = autoanswer;
                cr.incoming = true;

                cr.state = CallState.Incoming;
                // Under Telecom, the call is reported to the framework with the caller number and
                // callRef. Otherwise a cellular call in progress gets the new call rejected and
                // counted. With no cellular call, the screen is woken for up to ten minutes and
                // activityClass opened with action incomingCall and callRef.
                if (useTelecomManager)
                {
                    try
                    {
                        Log.d("Partner", "recvCommand inSETUP - addNewIncomingCall account:" + phoneAccount.getLabel());
                        Bundle extras = new Bundle();
                        extras.putString("from", cr.number);
                        extras.putInt("callRef", cr.loc_cr);
                        telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
                    }
                    catch (Exception ex)
                    {
                        releaseCall(cr);
                        newMessageCount++;
                        updateMissedCallNotification();
                        if (activity != null)
                        {
                            activity.updateBadges();
                        }
                    }
                }
                else if (gsmCall)
                {
                    Log.i("Partner", "recvCommand inSETUP - rejecting due to GSM call");
                    releaseCall(cr);
                    newMessageCount++;
                    updateMissedCallNotification();
                    if (activity != null)
                    {
                        activity.updateBadges();
                    }
                }
                else
                {
                    if ((incomingCallWakeLock != null) && !incomingCallWakeLock.isHeld())
                    {
                        Log.i("Partner", "recvCommand inSETUP - acquiring incoming call wake lock");
                        incomingCallWakeLock.acquire(10 * 60 * 1000);
                    }
                    if (activityClass != null)
                    {
                        Intent dialogIntent = new Intent(getBaseContext(), activityClass);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        dialogIntent.setAction("incomingCall");
                        dialogIntent.putExtra("callRef", cr.loc_cr);
                        getApplication().startActivity(dialogIntent);
                    }
                }
            }
        }
        else if (cmd.equals("inSETUPACK"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                // Overlap dialling, like proceeding below, holds the proximity lock for at most
                // ten minutes (10 * 60 * 1000 ms).
                cr.state = CallState.OverlapDial;
                if (activity != null)
                {
                    activity.callOverlapDial(cr);
                }
                if ((wakeLock != null) && !wakeLock.isHeld())
                {
                    wakeLock.acquire(10 * 60 * 1000);
                }
            }
        }
        else if (cmd.equals("inPROCEEDING"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                cr.state = CallState.Proceeding;
                if (activity != null)
                {
                    activity.callProceeding(cr);
                }

                if ((wakeLock != null) && !wakeLock.isHeld())
                {
                    wakeLock.acquire(10 * 60 * 1000);
                }
            }
        }
        else if (cmd.equals("inALERTING"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                cr.state = CallState.Alerting;
                if (activity != null)
                {
                    activity.callAlerting(cr);
                }

                // ringing makes the playback thread overwrite received audio with the ringing
                // clip. Progress, connect, answer, alerting or release clears it. The first active
                // call starts audio when Telecom is not used.
                ringing = true;
                if (!cr.active)
                {
                    cr.active = true;
                    if (++activeCalls == 1)
                    {
                        if ((wakeLock != null) && !wakeLock.isHeld())
                        {
                            wakeLock.acquire(10 * 60 * 1000);
                        }
                        if (!useTelecomManager)
                        {
                            startAudio();
                        }
                    }
                }
            }
        }
        else if (cmd.equals("inPROGRESS"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                // In-band progress: the local ringing stops so the far end's audio is heard. Only
                // an Idle call moves to Proceeding, and the activity's alerting callback is
                // reused.
                if (cr.state == CallState.Idle)
                {
                    cr.state = CallState.Proceeding;
                }
                if (activity != null)
                {
                    activity.callAlerting(cr);
                }
                ringing = false;
                if (!cr.active)
                {
                    cr.active = true;
                    if (++activeCalls == 1)
                    {
                        if ((wakeLock != null) && !wakeLock.isHeld())
                        {
                            wakeLock.acquire(10 * 60 * 1000);
                        }
                        if (!useTelecomManager)
                        {
                            startAudio();
                        }
                    }
                }
            }
        }
        else if (cmd.equals("inCONNECT") || cmd.equals("outCONNECT"))
        {
            // Both call directions reach the connected state here. The wake lock is taken with a
            // ten-minute timeout and, for the first active call without Telecom, audio starts.
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                cr.answered = true;
                cr.state = CallState.Connected;
                if (useTelecomManager)
                {
                    Log.i("Partner", "inCONNECT - cr.setActive()");
                    cr.setActive();
                }
                if (activity != null)
                {
                    activity.callConnected(cr);
                }
                if ((wakeLock != null) && !wakeLock.isHeld())
                {
                    wakeLock.acquire(10 * 60 * 1000);
                }
                ringing = false;
                if (!cr.active)
                {
                    cr.active = true;
                    if (++activeCalls == 1)
                    {
                        if ((wakeLock != null) && !wakeLock.isHeld())
                        {
                            wakeLock.acquire(10 * 60 * 1000);
                        }
                        if (!useTelecomManager)
                        {
                            startAudio();
                        }
                    }
                }
            }
        }
        else if (cmd.equals("inRELEASE"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                // Field 3 is the numeric release reason, kept until REMOVECALL, where reason 26
                // stops an unanswered incoming call from being counted as missed.
                cr.releaseReason = Integer.parseInt(fields[3]);
            }
        }
        else if (cmd.equals("REMOVECALL"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                // Echoes REMOVECALL with the local reference and counts a missed call where due.
                // It ends the call in the framework or UI, and on the last active call releases
                // the wake locks and stops audio, before dropping the record.
                sendCommand(String.format("REMOVECALL,%s,%08x\n", cr.rem_cr, cr.loc_cr));
                if (cr.incoming && !cr.answered && (cr.releaseReason != 26))
                {
                    missedCalls++;
                    updateMissedCallNotification();
                }
                if (useTelecomManager)
                {
                    cr.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
                    cr.destroy();
                }
                cr.state = CallState.Disconnected;
                if (activity != null)
                {
                    activity.removeCall(cr);
                    activity.updateBadges();
                }
                if (cr.active)
                {
                    cr.active = false;
                    activeCalls--;
                }
                if (activeCalls == 0)
                {
                    if ((wakeLock != null) && wakeLock.isHeld())
                    {
                        Log.i("Partner", "recvCommand REMOVECALL - releasing wakeLock");
                        wakeLock.release();
                    }
                    if ((incomingCallWakeLock != null) && incomingCallWakeLock.isHeld())
                    {
                        Log.i("Partner", "recvCommand REMOVECALL - releasing incoming call wakeLock");
                        incomingCallWakeLock.release();
                    }
                    stopAudio();
                }
                calls.remove(cr);
            }
        }
        else if (cmd.equals("UPDATE ALL INFO"))
        {
            String rem_cr = fields[2];
            CallRecord cr = findCallByRemoteId(rem_cr);
            if (cr != null)
            {
                // Fields 4 and 5, when present, replace the name and number; the activity is told
                // only when field 5 is present.
                if (fields.length > 4)
                {
                    cr.name = removeQuotes(fields[4]);
                }
                if (fields.length > 5)
                {
                    cr.number = removeQuotes(fields[5]);

                    if (activity != null)
                    {
                        activity.updateCallDetails(cr);
                    }
                }
            }
        }
        else if (cmd.equals("SPEEDDIALBEGIN"))
        {
            if (favourites != null)
            {
                favourites.clear();
            }
            debug = false;
        }
        else if (cmd.equals("SPEEDDIALEND"))
        {
            MyLog.enable(debug);
            if (activity != null)
            {
                activity.updateFavourites();
            }
        }
        else if (cmd.equals("SPEEDDIAL"))
        {
            // Fields: 1 name, 3 number, 4 shortcode, 6 status, and 7, which is non-zero when
            // pickup is not allowed.
            SpeedDial sd = new SpeedDial();
            sd.name = removeQuotes(fields[1]);
            sd.number = removeQuotes(fields[3]);
            sd.shortcode = removeQuotes(fields[4]);
            sd.status = Integer.parseInt(fields[6]);
            sd.nopickup = (Integer.parseInt(fields[7]) != 0);
            if (favourites != null)
            {
                favourites.add(sd);
            }
            if (sd.shortcode.contentEquals("debug"))
            {
                debug = true;
            }
        }
        else if (cmd.equals("BLFEND"))
        {
            // The end of the BLF list marks a usable session: the five-minute keepalive cycle
            // starts, and so does the statistics timer, once per connection.
            retryCount = 0;
            MyLog.i("Partner", "keepaliveTimer schedule 5 minutes");
            if (keepaliveTimer != null)
            {
                keepaliveTimer.cancel(false);
            }
            keepaliveTimer = threadPool.schedule(new KeepaliveTask(), 300, TimeUnit.SECONDS);
            if (statsTimer == null)
            {
                statsTimer = threadPool.scheduleAtFixedRate(new StatsTask(), 1, 1, TimeUnit.SECONDS);
            }
        }
        else if (cmd.equals("BLFITEM"))
        {
            // Fields: 1 subscription kind (ps, bz or rg), 2 name, 3 label name, 4 number, 6 state,
            // and 7, which is non-zero when pickup is not allowed.
            String sub_name = removeQuotes(fields[1]);
            String name = removeQuotes(fields[2]);
            String nopickupName = removeQuotes(fields[3]);
            String number = removeQuotes(fields[4]);
            int state = Integer.parseInt(fields[6]);
            int nopickup = Integer.parseInt(fields[7]);
            boolean found = false;
            boolean ringing = false;
            if (favourites != null)
            {
                for (SpeedDial sd : favourites)
                {
                    // Park-slot items: the slot number is the part of the name after its first 37
                    // characters. Each favourite whose number is slotN, mapped through parkBase
                    // and parkOffset, is compared against it.
                    if (sub_name.equals("ps"))
                    {
                        // this is a Park Slot, so we will check slot numbers
                        int park_slot = Integer.parseInt(name.substring(37));
                        if (sd.number.startsWith("slot"))
                        {
                            int sd_slot = Integer.parseInt(sd.number.substring(4));
                            int slot;
                            if (sd_slot >= parkOffset)
                            {
                                slot = parkBase + sd_slot;
                            }
                            else
                            {
                                slot = sd_slot;
                            }
                            Resources res = getResources();
                            if (slot == park_slot)
                            {
                                found = true;
                                sd.status = state;
                                // An empty slot, or one that does not allow pickup, shows the park
                                // slot label with the speed-dial slot number. Otherwise the label
                                // is the label name, then the number, then the pickup label with
                                // that slot number, in that order of preference.
                                if ((state == 0) || (nopickup != 0))
                                {
                                    sd.name = String.format(res.getString(R.string.ipcs_park_slot), sd_slot);
                                }
                                else
                                {
                                    if (nopickupName.length() != 0)
                                    {
                                        sd.name = nopickupName;
                                    }
                                    else if (number.length() != 0)
                                    {
                                        sd.name = number;
                                    }
                                    else
                                    {
                                        sd.name = String.format(res.getString(R.string.ipcs_pickup_slot), sd_slot);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Other items match favourites by number, and every matching entry is
                        // updated. bz sets or clears BLF state 2 from the state. rg stores the
                        // state, sets BLF state 1 when pickup is allowed or clears it otherwise,
                        // and stores the label name.
                        if (!sd.number.equals(number))
                        {
                            continue;
                        }
                        found = true;
                        if (sub_name.equals("bz"))
                        {
                            if (state != 0)
                            {
                                sd.setBlfState(2);
                            }
                            else
                            {
                                sd.clearBlfState(2);
                            }
                        }
                        else if (sub_name.equals("rg"))
                        {
                            sd.status = state;
                            if (nopickup == 0)
                            {
                                sd.setBlfState(1);
                                ringing = true;
                            }
                            else
                            {
                                sd.clearBlfState(1);
                            }
                            sd.blfName = nopickupName;
                        }
                    }
                }
            }
            if (found)
            {
                isRinging = ringing;
                if (activity != null)
                {
                    activity.updateFavourites();
                }
            }
            // Items about the user's own number also go to the activity, whether or not any
            // favourite matched.
            if (number.compareTo(user) == 0)
            {
                if (activity != null)
                {
                    activity.updateBlfState(sub_name, state);
                }
            }
        }
        else if (cmd.equals("MESSAGELISTBEGIN"))
        {
            // A new list resets the unread count, which the MESSAGE lines then rebuild.
            messages.clear();
            newMessageCount = 0;
        }
        else if (cmd.equals("MESSAGELISTEND"))
        {
            updateMissedCallNotification();
            if (activity != null)
            {
                activity.updateHistory();
                activity.updateBadges();
            }
        }
        else if (cmd.equals("MESSAGE"))
        {
            // Fields 1 to 7 are name, number, id, state, answered flag, type and date-time.
            // Optional fields 8 to 10 add a second date-time (defaulting to the first), a mailbox
            // (defaulting to empty) and a GUID. A voiceMail with an id and a state other than Old
            // counts as new.
            Message msg = new Message();
            msg.name = removeQuotes(fields[1]);
            msg.number = removeQuotes(fields[2]);
            msg.id = removeQuotes(fields[3]);
            msg.state = removeQuotes(fields[4]);
            msg.answered = (Integer.parseInt(removeQuotes(fields[5])) != 0);
            msg.type = removeQuotes(fields[6]);
            msg.datetime = removeQuotes(fields[7]);
            msg.datetime2 = msg.datetime;
            if (fields.length > 8)
            {
                msg.datetime2 = removeQuotes(fields[8]);
            }
            msg.mailbox = "";
            if (fields.length > 9)
            {
                msg.mailbox = removeQuotes(fields[9]);
            }
            if (fields.length > 10)
            {
                msg.guid = removeQuotes(fields[10]);
            }
            if (msg.type.equals("voiceMail") && (msg.id.length() > 0) && !msg.state.equals("Old"))
            {
                newMessageCount++;
            }
            messages.add(msg);
        }
        else if (cmd.equals("CONTACTSEARCHBEGIN"))
        {
            contacts.clear();
        }
        else if (cmd.equals("CONTACTSEARCHEND"))
        {
            if (activity != null)
            {
                activity.updateContacts();
            }
        }
        else if (cmd.equals("CONTACT"))
        {
            // Fields 1 to 8 in order: number, name, home, mobile, two spare numbers, description
            // and mail, with an optional company in field 9.
            Contact contact = new Contact();
            contact.number = removeQuotes(fields[1]);
            contact.name = removeQuotes(fields[2]);
            contact.home = removeQuotes(fields[3]);
            contact.mobile = removeQuotes(fields[4]);
            contact.spare1 = removeQuotes(fields[5]);
            contact.spare2 = removeQuotes(fields[6]);
            contact.description = removeQuotes(fields[7]);
            contact.mail = removeQuotes(fields[8]);
            if (fields.length > 9)
            {
                contact.company = removeQuotes(fields[9]);
            }
            contacts.add(contact);
        }
        else if (cmd.equals("CONTACTSPECIFIC"))
        {
            Contact contact = new Contact();
            contact.number = removeQuotes(fields[1]);
            contact.name = removeQuotes(fields[2]);
            contact.home = removeQuotes(fields[3]);
            contact.mobile = removeQuotes(fields[4]);
            contact.spare1 = removeQuotes(fields[5]);
            contact.spare2 = removeQuotes(fields[6]);
            contact.description = removeQuotes(fields[7]);
            contact.mail = removeQuotes(fields[8]);
            if (fields.length > 9)
            {
                contact.company = removeQuotes(fields[9]);
            }
            // report a match for the pending name lookup
            if (!lookupNumber.isEmpty())
            {
                Log.d("Partner", "receiveCommand:CONTACTSPECIFIC - lookupNumber " + lookupNumber + ", name " + contact.name);
                // Only the number, home, mobile and the two spare fields are compared, as exact
                // strings.
                boolean match = lookupNumber.compareTo(contact.number) == 0 ||
                        lookupNumber.compareTo(contact.home) == 0 ||
                        lookupNumber.compareTo(contact.mobile) == 0 ||
                        lookupNumber.compareTo(contact.spare1) == 0 ||
                        lookupNumber.compareTo(contact.spare2) == 0;
                if (match)
                {
                    if (activity != null)
                    {
                        activity.foundContact(lookupNumber, contact);
                    }
                }
            }
        }
        else if (cmd.equals("GET"))
        {
            // GET,type,name[,value], where a missing value means empty. Integer.decode accepts
            // decimal, 0x hex or leading-zero octal, so 0x64 and 100 give the same park base.
            // Every setting, known or not, is passed on to the activity.
            String type = fields[1];
            String name = fields[2];
            String value = "";
            if (fields.length > 3)
            {
                value = fields[3];
            }
            if (type.equals("User"))
            {
                switch (name)
                {
                    case "parkBase":
                        parkBase = Integer.decode(value);
                        break;
                    case "parkOffset":
                        parkOffset = Integer.decode(value);
                        break;
                    default:
                        break;
                }
            }

            if (activity != null)
            {
                activity.settingChanged(type, name, value);
            }
        }
    }

    /**
     * Runs on the main thread when the reader thread ends. Timers, favourites and messages are
     * cleared in every case. An unrequested drop then stops the task, schedules ConnectTask after
     * retryTimeout seconds and doubles the wait; the task is stored in keepaliveTimer so that
     * stopTask can cancel it. A requested stop only removes the foreground notification.
     */
    private void socketDisconnected()
    {
        if (activity != null)
        {
            activity.partnerDisconnected();
        }
        if (keepaliveTimer != null)
        {
            keepaliveTimer.cancel(false);
            keepaliveTimer = null;
        }
        if (retryTimer != null)
        {
            Log.i("Partner", "retryTimer cancel");
            retryTimer.cancel(false);
            retryTimer = null;
        }
        if (statsTimer != null)
        {
            statsTimer.cancel(false);
            statsTimer = null;
        }
        if (favourites != null)
        {
            favourites.clear();
        }
        if (activity != null)
        {
            activity.updateFavourites();
        }
        if (messages != null)
        {
            messages.clear();
        }
        if (activity != null)
        {
            activity.updateHistory();
        }
        updateConnectionStatus(R.string.ipcs_status_disconnected);
        if (!stopping)
        {
            stopTask();
            stopping = false;
            MyLog.i("Partner", "Disconnected - retry timeout " + retryTimeout);
            MyLog.i("Partner", String.format("keepaliveTimer schedule %d seconds", retryTimeout));
            keepaliveTimer = threadPool.schedule(new ConnectTask(), retryTimeout, TimeUnit.SECONDS);
            if (retryTimeout < 300)
            {
                retryTimeout *= 2;
            }
        }
        else
        {
            stopping = false;
            cancelNotification();
        }
    }

    /**
     * All outgoing bytes pass through txq, so only the sender thread writes to the socket.
     */
    private void sendData(byte[] data)
    {
        txqPut(data);
    }

    private void sendFrame(int type, byte[] data)
    {
        sendFrame(type, data, data.length);
    }

    /**
     * Prefixes a 4-byte header: 0x03, the frame type, and the length as 16 bits big-endian, so a
     * 200-byte audio payload gets 03 01 00 C8. Only the low 16 bits of the length are written, so
     * payloads must stay under 65536 bytes.
     */
    private void sendFrame(int type, byte[] data, int length)
    {
        byte[] buffer = new byte[4 + length];
        buffer[0] = 0x03;
        buffer[1] = (byte) type;
        buffer[2] = (byte) ((length >> 8) & 0xff);
        buffer[3] = (byte) (length & 0xff);
        System.arraycopy(data, 0, buffer, 4, length);
        sendData(buffer);
    }

    /**
     * Every put notifies the sender. A backlog of 10 or more items is logged, which shows that
     * sending has fallen behind.
     */
    private void txqPut(byte[] data)
    {
        synchronized (txq)
        {
            txq.add(data);
            txq_count++;
            if (txq_count >= 10)
            {
                Log.i("Partner", String.format("txqPut - txq.notify (%d)", txq_count));
            }
            txq.notify();
        }
    }

    /**
     * Does not block: it returns null when the queue is empty and decrements the count only for
     * real data.
     */
    private byte[] txqGet()
    {
        synchronized (txq)
        {
            byte[] data = txq.poll();
            if (data != null)
            {
                txq_count--;
            }
            return data;
        }
    }

    /**
     * Also resets the count, discarding both queued data and any wake tokens.
     */
    private void txqFlush()
    {
        synchronized (txq)
        {
            txq.clear();
            txq_count = 0;
        }
    }

    /**
     * Before the BINARY reply, commands go out as raw text lines; afterwards each one is wrapped
     * in a type 0 frame. Commands sent while offline wait in txq until the next MySender empties
     * the queue when it starts.
     */
    private void sendCommand(String command)
    {
        if (command.startsWith("LOGIN,"))
        {
            // keep the password out of the log
            MyLog.i("Partner", "sendCommand: LOGIN," + user + ",...");
        }
        else
        {
            MyLog.i("Partner", "sendCommand: " + command);
        }
        if (binary)
        {
            sendFrame(FrameTypePartner, command.getBytes());
        }
        else
        {
            sendData(command.getBytes());
        }
    }

    /**
     * Sends a raw byte payload as a plain audio frame; nothing is sent in text mode.
     */
    private void sendAudio(byte[] samples)
    {
        if (binary)
        {
            sendFrame(FrameTypeAudio, samples);
            txQueued++;
        }
    }

    /**
     * Encodes one 20 ms capture frame of 320 samples into a buffer of half as many bytes. Opus and
     * G.722 results of 2 bytes or fewer are not sent. The A-law path turns 320 samples at 16 kHz
     * into 160 bytes at 8 kHz. Each call counts one queued frame for StatsTask, whether or not it
     * was sent.
     */
    private void sendAudio(short[] samples)
    {
        if (binary)
        {
            if (opus_encoder != 0)
            {
                byte[] data = new byte[samples.length / 2];
                int len = OpusEncode(opus_encoder, samples, samples.length, data, data.length);
                tx_data_opus += len;
                if (len > 2)
                {
                    sendFrame(FrameTypeAudioOpus, data, len);
                }
            }
            else if (g722_encoder != 0)
            {
                byte[] data = new byte[samples.length / 2];
                int len = G722Encode(g722_encoder, samples, data, samples.length);
                if (len > 2)
                {
                    sendFrame(FrameTypeAudioG722, data, len);
                }
            }
            else
            {
                byte[] data = new byte[samples.length / 2];
                LinearToAlaw2(samples, data, samples.length / 2, outfilter);
                sendFrame(FrameTypeAudio, data);
            }
            txQueued++;
        }
    }

    /**
     * Runs on a pool thread every second; because each counter is zeroed after it is logged, the
     * logged values are per-second counts.
     */
    class StatsTask extends TimerTask
    {
        @Override
        public void run()
        {
            int rxq_size = rxq.size();
            Log.i("Partner", String.format("StatsTimer - if %d, ib %d, txq %d, txs %d, rxo %d, rxu %d, rxq %d", inputFrames, inputSamples, txQueued, txSent, rxq_overrun, rxq_underrun, rxq_size));
            inputFrames = 0;
            inputSamples = 0;
            txQueued = 0;
            txSent = 0;
            rxq_overrun = 0;
            rxq_underrun = 0;
        }
    }

    /**
     * Frame types carried in byte 1 of each frame header. The receiver treats 0 as a command and
     * 1, 4 and 5 as audio.
     */
    public static final int FrameTypePartner = 0;
    public static final int FrameTypeAudio = 1;
    public static final int FrameTypeLDAP = 2;
    public static final int FrameTypeHTTP = 3;
    public static final int FrameTypeAudioG722 = 4;
    public static final int FrameTypeAudioOpus = 5;

    /**
     * Feature bits exchanged in LOGIN and in the BINARY reply.
     */
    public static final int FeatureSSL = 1;
    public static final int FeatureSRTP = 2;
    public static final int FeatureHTTP = 4;
    public static final int FeatureG722 = 8;
    public static final int FeatureOpus = 16;

    /**
     * Each run sends KEEPALIVE and schedules another run 10 seconds later; any KEEPALIVE or
     * KEEPALIVEOK from the server cancels that follow-up. Counting from the last reply, the runs
     * at 300, 310 and 320 s send probes, and the run at 330 s, with three probes unanswered, tears
     * the connection down.
     */
    class KeepaliveTask extends TimerTask
    {
        @Override
        public void run()
        {
            Log.i("Partner", "KeepaliveTimer");
            if (retryCount < 3)
            {
                sendCommand("KEEPALIVE\n");
                retryCount++;
                Log.i("Partner", "retryTimer schedule 10 seconds");
                retryTimer = threadPool.schedule(new KeepaliveTask(), 10, TimeUnit.SECONDS);
            }
            else
            {
                // keepalive is not working, assume we are disconnected (on the main thread, as the
                // connection's other events are)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateConnectionStatus(R.string.ipcs_status_disconnected);
                        stopTask();
                        stopping = false;
                        Log.i("Partner", "Keepalive failed - retry timeout " + retryTimeout);
                        Log.i("Partner", String.format("keepaliveTimer schedule %d seconds", retryTimeout));
                        if (keepaliveTimer != null)
                        {
                            keepaliveTimer.cancel(false);
                        }
                        keepaliveTimer = threadPool.schedule(new ConnectTask(), retryTimeout, TimeUnit.SECONDS);
                        if (retryTimeout < 300)
                        {
                            retryTimeout *= 2;
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts startTask to the main looper so it runs on the same thread as stopTask and command
     * handling instead of on the pool thread.
     */
    class ConnectTask extends TimerTask
    {
        @Override
        public void run()
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startTask();
                }
            });
        }
    }

    /**
     * Reader thread body: connects, starts the sender, and parses incoming bytes until the stream
     * ends, stopThread is seen or an exception ends the loop. header, headerLen, receiveBuffer and
     * receiveBufferLen carry a partial line or frame from one read to the next.
     */
    class MyRunnable implements Runnable
    {
        private Thread sendThread = null;
        byte[] header = new byte[4];
        int headerLen = 0;
        byte[] receiveBuffer = null;
        int receiveBufferLen = 0;

        @Override
        public void run()
        {
            try
            {
                if (socket == null)
                {
                    SecureRandom random = new SecureRandom();
                    connected = false;
                    secured = false;
                    binary = false;
                    // the server certificate is verified against the device's trusted certificates
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, random);
                    MyLog.i("Partner", "Creating socket");
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    socket = (SSLSocket) socketFactory.createSocket();
                    // and must be issued for the server address
                    SSLParameters sslParameters = socket.getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(sslParameters);
                    // Connects with a 5000 ms timeout; the TLS handshake happens later, when
                    // getSession is called.
                    socket.connect(new InetSocketAddress(serverAddress, serverPort), 5000);
                    socket.setUseClientMode(true);
                    socket.setTcpNoDelay(true);
                    socket.setSoLinger(false, 0);
                    socket.setTrafficClass(184);
                }
                if (socket.isConnected())
                {
                    connected = true;
                    MyLog.i("Partner", "Securing...");
                    // getSession performs the handshake; a failed handshake yields an invalid
                    // session rather than an exception, and secured records which of the two
                    // happened.
                    SSLSession session = socket.getSession();
                    secured = session.isValid();
                    if (secured)
                    {
                        MyLog.i("Partner", "Secured.");
                    }
                    else
                    {
                        MyLog.i("Partner", "Securing failed.");
                    }
                    nis = socket.getInputStream();
                    nos = socket.getOutputStream();
                    Log.i("Partner", "starting send thread");
                    // The sender starts only after both streams exist, and it sends LOGIN first.
                    stopSender = false;
                    sendThread = new Thread(new MySender(nos));
                    sendThread.start();
                    byte[] buffer = new byte[4096];
                    while (!stopThread)
                    {
                        // Blocks until data arrives; each chunk is copied to its exact length
                        // before it is parsed.
                        int bytesRead = nis.read(buffer, 0, 4096);
                        if (bytesRead == -1)
                        {
                            Log.i("Partner", String.format("nis.read returned %d, socket %d", bytesRead, socket != null ? 1 : 0));
                            break;
                        }
                        byte[] data = new byte[bytesRead];
                        System.arraycopy(buffer, 0, data, 0, bytesRead);
                        recvData(data);
                    }
                    connected = false;
                }
            }
            catch (Exception ex)
            {
                MyLog.i("Partner", "Exception " + ex.toString());
                ex.printStackTrace();
            }
            finally
            {
                // Stops the sender with a wake token, waits for it to end and discards anything
                // still queued, before the streams and socket are closed.
                if (sendThread != null)
                {
                    Log.i("Partner", "stopping send thread");
                    stopSender = true;
                    synchronized (txq)
                    {
                        txq_count++;
                        Log.i("Partner", String.format("MyRunnable - txq.notify (%d)", txq_count));
                        txq.notify();
                    }
                    try
                    {
                        sendThread.join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    sendThread = null;
                    txqFlush();
                    Log.i("Partner", "stopped send thread");
                }
                if (nis != null)
                {
                    try
                    {
                        nis.close();
                    }
                    catch (Exception e)
                    {
                        Log.d("Partner", "nis.close exception: " + e.getLocalizedMessage());
                    }
                    nis = null;
                }
                if (nos != null)
                {
                    try
                    {
                        nos.close();
                    }
                    catch (IOException e)
                    {
                        Log.d("Partner", "nos.close exception: " + e.getLocalizedMessage());
                    }
                    nos = null;
                }
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                        Log.d("Partner", "socket.close exception: " + e.getLocalizedMessage());
                    }
                    socket = null;
                }
                Log.i("Partner", "Thread Finished");
            }
            // Reported after cleanup, whether the loop ended normally or through an exception, so
            // socketDisconnected learns of the thread's end.
            recvCommand(1, "disconnected");
        }

        /**
         * Parses one chunk. In text mode, bytes collect in a 4096-byte line buffer until a
         * newline, and each line is posted without its newline. A line that starts with BINARY, or
         * has BINARY at offset 4, switches to binary mode before it is posted, so the rest of the
         * same chunk is read as frames. In binary mode the header bytes are gathered first, then
         * the payload byte by byte into a buffer of the announced length, and a full frame goes to
         * recvFrame.
         */
        protected void recvData(byte[] data)
        {
            int i = 0;
            while (i < data.length)
            {
                if (!binary)
                {
                    // text mode: commands are terminated by a newline
                    while (i < data.length && !binary)
                    {
                        if (receiveBuffer == null)
                        {
                            receiveBuffer = new byte[4096];
                        }
                        if (data[i] == '\n')
                        {
                            i++;
                            String line = new String(receiveBuffer, 0, receiveBufferLen);
                            if (line.startsWith("BINARY") || line.startsWith("BINARY", 4))
                            {
                                Log.i("Partner", "Switching to BINARY mode...");
                                binary = true;
                            }
                            recvCommand(0, line);
                            receiveBuffer = null;
                            receiveBufferLen = 0;
                            continue;
                        }
                        receiveBuffer[receiveBufferLen++] = data[i];
                        i++;
                    }
                    continue;
                }
                // binary mode: 4 byte header (0x03, type, length high, length low) followed by the payload
                while (i < data.length)
                {
                    if (headerLen < 4)
                    {
                        header[headerLen++] = data[i++];
                        // Resynchronises: while the first header byte is not 0x03 it is dropped,
                        // so stray bytes are skipped one at a time.
                        if (header[0] != 3)
                        {
                            Log.i("Partner", String.format("Bad header: %02x", header[0]));
                            headerLen = 0;
                        }
                        continue;
                    }
                    int type = header[1];
                    int length = ((header[2] & 0xff) << 8) + (header[3] & 0xff);
                    if (receiveBuffer == null)
                    {
                        receiveBuffer = new byte[length];
                    }
                    try
                    {
                        if (receiveBufferLen < length)
                        {
                            receiveBuffer[receiveBufferLen++] = data[i++];
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.i("Partner", "Exception " + ex.toString());
                        ex.printStackTrace();
                    }
                    if (receiveBufferLen == length)
                    {
                        recvFrame(type, length, receiveBuffer);
                        headerLen = 0;
                        receiveBuffer = null;
                        receiveBufferLen = 0;
                    }
                }
            }
        }

        /**
         * Audio is queued only while the playback thread exists. A-law frames are cut into 80-byte
         * pieces, each doubled to 160 samples at 16 kHz, so a 160-byte frame yields two 10 ms
         * queue entries. G.722 decodes up to 2 samples per byte and Opus up to 320 samples, and
         * both results are cut into 160-sample entries.
         */
        protected void recvFrame(int type, int length, byte[] data)
        {
            if (type == FrameTypePartner)
            {
                recvCommand(0, new String(data, 0, length));
            }
            else if (type == FrameTypeAudio)
            {
                if (audioOutputThread != null)
                {
                    // Payload lengths are expected to be multiples of 80 bytes; each piece goes
                    // through infilter as it is expanded.
                    for (int i = 0; i < data.length; i += 80)
                    {
                        short[] samples = new short[160];
                        AlawToLinear2(data, i, samples, 0, 80, infilter);
                        rxqPut(samples);
                    }
                }
            }
            else if (type == FrameTypeAudioG722)
            {
                if (audioOutputThread != null && g722_decoder != 0)
                {
                    short[] pcm = new short[length * 2];
                    int decoded = G722Decode(g722_decoder, data, pcm, length);
                    for (int i = 0; i < decoded; i += 160)
                    {
                        short[] samples = new short[160];
                        System.arraycopy(pcm, i, samples, 0, 160);
                        rxqPut(samples);
                    }
                }
            }
            else if (type == FrameTypeAudioOpus && audioOutputThread != null && opus_decoder != 0)
            {
                rx_data_opus += length;
                short[] pcm = new short[320];
                int decoded = OpusDecode(opus_decoder, data, data.length, pcm, 320, 0);
                for (int i = 0; i < decoded; i += 160)
                {
                    short[] samples = new short[160];
                    System.arraycopy(pcm, i, samples, 0, 160);
                    rxqPut(samples);
                }
            }
        }

        /**
         * Hands a line (what 0) or the disconnect (what 1) to MyHandler, so the handling runs on
         * the main thread.
         */
        void recvCommand(int what, String obj)
        {
            android.os.Message message = android.os.Message.obtain();
            message.what = what;
            message.obj = obj;
            handler.sendMessage(message);
        }
    }

    /**
     * Sender thread body. It empties txq of anything left from an earlier connection, queues LOGIN
     * as the first command, then writes each queued array with a flush, and waits on txq when
     * nothing is counted. It ends on stopSender, a closed socket or a write error, and closes the
     * socket on the way out, which unblocks the reader's pending read when stopTask asks both
     * threads to stop.
     */
    class MySender implements Runnable
    {
        OutputStream nos;

        MySender(OutputStream nos)
        {
            Log.i("Sender", "creating...");
            this.nos = nos;
        }

        @Override
        public void run()
        {
            Log.i("Sender", "send thread started");
            txqFlush();
            String client = "iPCS-android " + versionName;
            String version = String.format("%d", versionCode);
            // LOGIN carries the user, the password, a fixed field 1234, the client name with
            // versionName, versionCode, the device id and the client feature mask.
            String login = "LOGIN," + user + "," + password + ",1234," + client + "," + version + ","
                    + serial2 + "," + clientFeatures + "\n";
            sendCommand(login);
            while (!stopSender)
            {
                byte[] data;
                while ((data = txqGet()) != null)
                {
                    if (socket == null)
                    {
                        Log.i("Sender", "socket is null");
                        return;
                    }
                    if (!socket.isConnected())
                    {
                        Log.i("Sender", "sendData - Cannot send message. Socket is closed");
                        stopSender = true;
                        break;
                    }
                    try
                    {
                        nos.write(data);
                        nos.flush();
                        txSent++;
                    }
                    catch (IOException e)
                    {
                        Log.e("Sender", "sendData - write error " + e.toString());
                        stopSender = true;
                        break;
                    }
                }
                // wait until more data is queued or the sender is told to stop
                try
                {
                    synchronized (txq)
                    {
                        // Waits only when the count is zero. A put or a wake token that lands
                        // between the drain and this check leaves the count non-zero, so that
                        // notify is not lost.
                        if (txq_count == 0)
                        {
                            txq.wait();
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    Log.e("Sender", "sendData - txq.wait interrupted");
                }
            }
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                socket = null;
            }
            Log.i("Sender", "send thread exiting");
        }
    }

    /**
     * Starts a connection only when all of these hold: a server address is set, no connection is
     * running, a connected broadcast has been seen, the active network is connected, and it is
     * Wi-Fi unless wifiOnly is off. Features are reset to their defaults for the new session.
     * Otherwise it returns silently, and a later broadcast or ConnectTask tries again.
     */
    private void startTask()
    {
        ConnectivityManager connectivityManager = null;
        NetworkInfo networkInfo = null;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null)
        {
            MyLog.d("Partner", "startTask - networkConnected=" + networkConnected + " wifiOnly=" + wifiOnly + " networkType=" + networkInfo.getTypeName() + " networkInfo=" + networkInfo.toString());
        }
        else
        {
            MyLog.d("Partner", "startTask - networkConnected=" + networkConnected + " wifiOnly=" + wifiOnly);
        }
        if ((serverAddress == null) || serverAddress.isEmpty())
        {
            Log.d("Partner", "empty server address!");
            return;
        }
        if (!started)
        {
            if (networkConnected)
            {
                if (networkInfo != null)
                {
                    if (networkInfo.isConnected())
                    {
                        if (!wifiOnly || (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
                        {
                            updateConnectionStatus(R.string.ipcs_status_connecting);
                            MyLog.i("Partner", "startTask - starting thread, " + " wifiOnly=" + Boolean.toString(wifiOnly));
                            serverFeatures = 1;
                            supports_g722 = false;
                            supports_opus = false;
                            stopThread = false;
                            thread = new Thread(new MyRunnable());
                            thread.start();
                            started = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the pending keepalive and reconnect timers in every case. If a connection is
     * running, it flags the stop, signals both threads, wakes the sender, and joins the reader on
     * the calling thread; the sender's exit closes the socket, which ends the blocked read. Every
     * call record is then ended. Unanswered incoming calls count as missed unless their reason is
     * 26, Telecom connections are disconnected with ERROR, and the last active call releases the
     * wake locks and audio.
     */
    private void stopTask()
    {
        if (keepaliveTimer != null)
        {
            keepaliveTimer.cancel(false);
            keepaliveTimer = null;
        }
        if (retryTimer != null)
        {
            retryTimer.cancel(false);
            retryTimer = null;
        }
        if (started)
        {
            Log.i("Partner", "stopTask - stopping thread");
            stopping = true;

            if (statsTimer != null)
            {
                statsTimer.cancel(false);
                statsTimer = null;
            }

            if (thread != null)
            {
                stopThread = true;
                stopSender = true;
                synchronized (txq)
                {
                    txq_count++;
                    Log.i("Partner", String.format("stopTask - txq.notify (%d)", txq_count));
                    txq.notify();
                }
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                thread = null;
            }

            for (CallRecord cr : calls)
            {
                if (cr.incoming && !cr.answered && (cr.releaseReason != 26))
                {
                    missedCalls++;
                    updateMissedCallNotification();
                }
                if (useTelecomManager)
                {
                    cr.setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
                    cr.destroy();
                }
                cr.state = CallState.Disconnected;
                if (activity != null)
                {
                    activity.removeCall(cr);
                    activity.updateBadges();
                }
                if (cr.active)
                {
                    cr.active = false;
                    activeCalls--;
                }
                if (activeCalls == 0)
                {
                    if ((wakeLock != null) && wakeLock.isHeld())
                    {
                        Log.i("Partner", "stopTask - releasing wakeLock");
                        wakeLock.release();
                    }
                    if ((incomingCallWakeLock != null) && incomingCallWakeLock.isHeld())
                    {
                        Log.i("Partner", "stopTask - releasing incoming call wakeLock");
                        incomingCallWakeLock.release();
                    }
                    stopAudio();
                }
            }

            calls.clear();

            started = false;
        }
    }

    /**
     * disconnect stops the threads and ends the calls before the notification is removed and the
     * receiver and phone listener are dropped; the lists are set to null last.
     */
    @Override
    public void onDestroy()
    {
        Log.i("Partner", "onDestroy");
        disconnect();
        cancelNotification();
        unregisterReceiver(receiver);
        if (!useTelecomManager)
        {
            tm.listen(psl, PhoneStateListener.LISTEN_NONE);
            psl = null;
        }
        favourites = null;
        messages = null;
        contacts = null;
        calls = null;
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Binder for local binds; getService gives clients this instance.
     */
    public class LocalBinder extends Binder
    {
        public Partner getService()
        {
            return Partner.this;
        }
    }

    /**
     * Latest status text and local socket address, kept so an activity that attaches later can
     * show them.
     */
    public String connectionStatus;
    public String localAddress;

    /**
     * Looks up the status string, reads the socket's local address or uses N/A when there is no
     * socket, then updates the notification and the activity.
     */
    void updateConnectionStatus(int id)
    {
        String statusMessageString = getString(id);
        MyLog.d("Partner", "connectionStatus=" + statusMessageString);
        connectionStatus = statusMessageString;

        if (socket != null)
        {
            localAddress = socket.getLocalAddress().getHostAddress();
        }
        else
        {
            localAddress = "N/A";
        }
        showNotification(statusMessageString, false);
        if (activity != null)
        {
            activity.updateConnectionStatus(statusMessageString, localAddress);
        }
    }

    /**
     * Created on first use on Android O and later, with low importance and no vibration, and
     * reused afterwards.
     */
    String CHANNEL_ID = null;

    private String notificationDetails = "";
    private boolean notificationSound = false;

    /**
     * Stores the text and sound choice so updateNotification can rebuild the notification from
     * them when the counters change.
     */
    private void showNotification(CharSequence details, boolean sound)
    {
        notificationDetails = (String) details;
        notificationSound = sound;
        updateNotification();
    }

    /**
     * Rebuilds the single foreground notification from the stored status and counters, calling
     * startForeground with id 1 each time so the new one replaces the old. Only when the status is
     * the connected string is the text replaced by a missed-call and voicemail summary; for
     * example, 2 missed calls and 1 voicemail use the combined string. With counts above zero the
     * icon changes and a tap opens history, otherwise favourites.
     */
    private void updateNotification()
    {
        if (!ready)
        {
            return;
        }

        String text = notificationDetails;

        boolean sound = notificationSound;
        int nm = newMessageCount;
        int mc = missedCalls;
        int total = nm + mc;
        int icon = R.drawable.notification2_36;
        if (total > 0)
        {
            icon = R.drawable.notification3_36;
        }

        // make sure there is a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (CHANNEL_ID == null)
            {
                CHANNEL_ID = "iPCS:Status";
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "iPCS Status", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(icon);
        builder.setContentText(text);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        int defaults = 0;
        if (sound)
        {
            defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            builder.setVibrate(new long[]{0, 100, 200, 300});
        }
        builder.setDefaults(defaults);

        String contentText;
        if (text.equals(getString(R.string.ipcs_status_connected)))
        {
            if (total > 0)
            {
                // some messages are available
                if ((nm > 0) && (mc > 0))
                {
                    // both voicemails and missed calls
                    contentText = String.format(getString(R.string.ipcs_status_missedCallsAndVoicemail), mc, nm);
                }
                else if (nm > 0)
                {
                    // just voicemails
                    contentText = String.format(getString(R.string.ipcs_status_voicemail), nm);
                }
                else
                {
                    // just missed calls
                    contentText = String.format(getString(R.string.ipcs_status_missedCalls), mc);
                }
            }
            else
            {
                // no messages available
                contentText = getString(R.string.ipcs_status_noMessages);
            }
        }
        else
        {
            contentText = text;
        }

        // add an intent to the notification, so that when it is clicked, the iPCS activity will appear
        if (activityClass != null)
        {
            Intent notificationIntent = new Intent(this, activityClass);
            if (total > 0)
            {
                notificationIntent.setAction("showHistory");
            }
            else
            {
                notificationIntent.setAction("showFavourites");
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            // notification title
            String title = (String) getText(R.string.ipcs_notification_title);
            builder.setContentTitle(title);
            // notification text
            builder.setContentText(contentText);
            // this is the intent to trigger when the notification is clicked
            builder.setContentIntent(contentIntent);
        }
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    /**
     * Leaves the foreground state and removes the notification.
     */
    private void cancelNotification()
    {
        stopForeground(true);
    }

    /**
     * The counters feed the notification directly, so a count change just rebuilds it.
     */
    private void updateMissedCallNotification()
    {
        updateNotification();
    }

    // statistics counters, logged and reset by StatsTask
    private int inputFrames = 0;
    private int inputSamples = 0;
    private int txQueued = 0;
    private int txSent = 0;

    /**
     * Drops the first and last characters without checking them, so "abc" becomes abc; fields must
     * be at least two characters long.
     */
    private String removeQuotes(String st)
    {
        return st.substring(1, st.length() - 1);
    }

    /**
     * Phase accumulators for the tone generators, kept between calls so that consecutive buffers
     * continue one waveform. smoothedValue carries resample's filter state from one call to the
     * next.
     */
    private double rotor1 = 0;
    private double rotor2 = 0;
    private double rotor1a = 0;
    private double rotorsweep1 = 0;
    private double freqsweep1 = 0;
    private double finc = 0.1;
    private short smoothedValue = 0;

    /**
     * Writes a sine of amplitude 8000, advancing rotor1 by 2π·frequency/sampleRate per sample; 400
     * Hz at 16000 Hz steps about 0.157 radians.
     */
    private void tone1(short[] buffer, int sampleCount, int sampleRate, double frequency)
    {
        double angle_radians_sum = 2 * Math.PI * frequency / sampleRate;
        for (int i = 0; i < sampleCount; i++)
        {
            buffer[i] = (short) (8000 * Math.sin(rotor1));
            rotor1 += angle_radians_sum;
        }
    }

    /**
     * Same as tone1 but with its own phase, so two tones can run independently.
     */
    private void tone2(short[] buffer, int sampleCount, int sampleRate, double frequency)
    {
        double angle_radians_sum = 2 * Math.PI * frequency / sampleRate;
        for (int i = 0; i < sampleCount; i++)
        {
            buffer[i] = (short) (8000 * Math.sin(rotor2));
            rotor2 += angle_radians_sum;
        }
    }

    /**
     * A-law variant: each sample's 16-bit two's-complement pattern indexes linearToAlawTable, so a
     * sample of -1 uses entry 0xffff.
     */
    private void tone1a(byte[] data, int sampleCount, int sampleRate, double frequency)
    {
        double angle_radians_sum = 2 * Math.PI * frequency / sampleRate;
        for (int i = 0; i < sampleCount; i++)
        {
            int sample = (int) (8000 * Math.sin(rotor1a));
            data[i] = linearToAlawTable[sample & 0xffff];
            rotor1a += angle_radians_sum;
        }
    }

    /**
     * A sine whose frequency moves 0.1 Hz per sample between 0 and 8000 Hz; one sweep in either
     * direction takes 80000 samples, five seconds at 16 kHz.
     */
    private void tonesweep1(short[] buffer, int sampleCount, int sampleRate)
    {
        double angle_radians_sum = 2 * Math.PI * freqsweep1 / sampleRate;
        for (int i = 0; i < sampleCount; i++)
        {
            buffer[i] = (short) (8000 * Math.sin(rotorsweep1));
            rotorsweep1 += angle_radians_sum;
            freqsweep1 += finc;
            if (finc > 0)
            {
                if (freqsweep1 >= 8000)
                {
                    finc = -0.1;
                }
            }
            else
            {
                if (freqsweep1 <= 0)
                {
                    finc = 0.1;
                }
            }
        }
    }

    private void silence(short[] buffer)
    {
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }

    /**
     * Upsampling repeats the nearest earlier sample, so 160 into 320 uses input[i/2]. Downsampling
     * averages each group of inputs, so 320 into 160 averages pairs. Both pass through a one-pole
     * smoother that moves 1/48 of the gap per sample in integer steps: from 0, a sample of 4800
     * moves it to 100, and gaps under 48 leave it unchanged. Equal lengths are copied unsmoothed.
     */
    private void resample(short[] input, int inputLength, short[] output, int outputLength)
    {
        if (inputLength < outputLength)
        {
            for (int i = 0; i < outputLength; i++)
            {
                int sample = input[i * inputLength / outputLength];
                smoothedValue += (sample - smoothedValue) / 48;
                output[i] = smoothedValue;
            }
            return;
        }
        if (inputLength > outputLength)
        {
            for (int i = 0; i < outputLength; i++)
            {
                int sum = 0;
                int start = i * inputLength / outputLength;
                int end = ((i + 1) * inputLength / outputLength);
                int individualOutputLength = end - start;
                if (individualOutputLength == 0)
                {
                    individualOutputLength++;
                }
                for (int j = start; j < end; j++)
                {
                    sum += input[j];
                }
                sum /= individualOutputLength;
                smoothedValue += (sum - smoothedValue) / 48;
                output[i] = smoothedValue;
            }
            return;
        }
        // equal lengths
        for (int i = 0; i < inputLength; i++)
        {
            output[i] = input[i];
        }
    }

    /**
     * Created during construction, so captured frames posted by the input thread are encoded and
     * queued by sendAudio on the main thread; message 1 is only logged.
     */
    private AudioHandler audioHandler = new AudioHandler(this);

    static class AudioHandler extends Handler
    {
        Partner partner;

        AudioHandler(Partner p)
        {
            partner = p;
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (msg.what == 0)
            {
                short[] frame = (short[]) msg.obj;
                partner.sendAudio(frame);
            }
            else if (msg.what == 1)
            {
                Log.i("Audio", "Audio Notification");
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Audio devices and their threads, alive between startAudio and stopAudio. A non-null
     * audioInputThread is what marks audio as running.
     */
    private AudioRecord audioRecord = null;
    private AudioTrack audioTrack = null;
    private Thread audioInputThread = null;
    private Thread audioOutputThread = null;
    private boolean stopAudio = false;

    /**
     * Tone flags read by the playback thread: ringing overwrites received audio with ringingWav,
     * and waiting mixes waitingWav on top.
     */
    private boolean ringing = false;
    private boolean waiting = false;

    /**
     * Does nothing if capture is already running. It creates codec state for the negotiated codec
     * (an Opus encoder at 16 kHz mono with opusBitrate, or G.722), or the A-law filters, then
     * empties the jitter buffer and opens the devices. Playback starts before capture. If
     * setupAudio reports failure, the devices are released and a toast is shown.
     */
    public void startAudio()
    {
        MyLog.d("Partner", "startAudio");
        if (audioInputThread != null)
        {
            return;
        }
        if (supports_opus)
        {
            MyLog.d("Partner", "startAudio - Opus");
            int[] error = new int[1];
            if (opus_encoder == 0)
            {
                opus_encoder = OpusEncoderCreate(16000, 1, error);
                OpusEncoderSetBitrate(opus_encoder, opusBitrate);
            }
            if (opus_decoder == 0)
            {
                opus_decoder = OpusDecoderCreate(16000, 1, error);
            }
        }
        else if (supports_g722)
        {
            MyLog.d("Partner", "startAudio - G.722");
            if (g722_encoder == 0)
            {
                g722_encoder = G722EncoderCreate();
            }
            if (g722_decoder == 0)
            {
                g722_decoder = G722DecoderCreate();
            }
        }
        else
        {
            infilter = new Filter(16000);
            outfilter = new Filter(16000);
        }
        rxqFlush();
        stopAudio = false;
        int rc = setupAudio();
        if (rc == 0)
        {
            Log.d("Partner", "Starting AudioOutputThread");
            audioOutputThread = new Thread(new AudioOutputRunnable());
            audioOutputThread.start();
            Log.d("Partner", "Starting AudioInputThread");
            audioInputThread = new Thread(new AudioInputRunnable());
            audioInputThread.start();
        }
        else
        {
            cleanupAudio();
            Toast.makeText(getApplicationContext(), "Failed to start audio", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns early when capture never started. Both threads check stopAudio on each loop; it is
     * set, then capture and then playback are joined. Devices and native codec state are released
     * only after both threads have ended, and each handle is reset to 0 so the next start creates
     * fresh ones.
     */
    public void stopAudio()
    {
        MyLog.d("Partner", "stopAudio");
        if (audioInputThread == null)
        {
            return;
        }
        stopAudio = true;
        Log.d("Partner", "Waiting for AudioInputThread");
        try
        {
            audioInputThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        audioInputThread = null;

        Log.d("Partner", "Waiting for AudioOutputThread");
        try
        {
            audioOutputThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        audioOutputThread = null;

        cleanupAudio();
        if (opus_encoder != 0)
        {
            OpusEncoderDestroy(opus_encoder);
            opus_encoder = 0;
        }
        if (opus_decoder != 0)
        {
            OpusDecoderDestroy(opus_decoder);
            opus_decoder = 0;
        }
        if (g722_encoder != 0)
        {
            G722EncoderDestroy(g722_encoder);
            g722_encoder = 0;
        }
        if (g722_decoder != 0)
        {
            G722DecoderDestroy(g722_decoder);
            g722_decoder = 0;
        }
        infilter = null;
        outfilter = null;
    }

    /**
     * Focus changes are ignored; the listener exists so that focus can be requested and abandoned.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    /**
     * Capture and playback both run at 16 kHz, the rate every codec path here produces and
     * expects.
     */
    private int rec_rate = 16000;
    private int play_rate = 16000;

    /**
     * Without Telecom, it requests voice-call audio focus (a refusal is only logged), switches to
     * communication mode, starts Bluetooth SCO and turns the speaker off. Capture gets three times
     * the minimum buffer and playback the minimum; at 32000 bytes per second, a 1280-byte minimum
     * gives 3840 bytes, or 120 ms. Returns 0 unless AudioManager is missing or a builder throws.
     */
    private int setupAudio()
    {
        int rc = -1;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            if (!useTelecomManager)
            {
                // request focus on the audio channel
                int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    Log.w("Partner", "requestAudioFocus failed");
                }
                Log.d("Partner", "setupAudio - AudioManager setMode MODE_IN_COMMUNICATION");
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            MyLog.d("Partner", "setupAudio - mode " + audioManager.getMode());

            int min_rec_bufsize = AudioRecord.getMinBufferSize(rec_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int min_play_bufsize = AudioTrack.getMinBufferSize(play_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            int rec_bufsize = 3 * min_rec_bufsize;
            int play_bufsize = min_play_bufsize;

            Log.i("Audio", String.format("AudioRecord bufsize %d (%dms), min %d (%dms)", rec_bufsize, rec_bufsize * 1000 / (rec_rate * 2), min_rec_bufsize, min_rec_bufsize * 1000 / (rec_rate * 2)));
            Log.i("Audio", String.format("AudioTrack bufsize %d (%dms), min %d (%dms)", play_bufsize, play_bufsize * 1000 / (play_rate * 2), min_play_bufsize, min_play_bufsize * 1000 / (play_rate * 2)));
            rc = 0;

            int sessionId = audioManager.generateAudioSessionId();
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();

            try
            {
                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rec_rate)
                        .build();
                audioRecord = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(rec_bufsize)
                        .build();
            }
            catch (RuntimeException ex)
            {
                MyLog.i("Partner", "setupAudio - error building AudioRecord: " + ex.getMessage());
                rc = -1;
            }

            try
            {
                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(play_rate)
                        .build();
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(play_bufsize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setSessionId(sessionId)
                        .build();
            }
            catch (RuntimeException ex)
            {
                MyLog.i("Partner", "setupAudio - error building AudioTrack: " + ex.getMessage());
                rc = -1;
            }

            MyLog.i("Audio", String.format("Native sample rate: %d", AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL)));

            if (audioRecord != null)
            {
                MyLog.i("Audio", "sample rate " + audioRecord.getSampleRate() + ", state " + audioRecord.getState() + ", recording state " + audioRecord.getRecordingState());
            }

            if (!useTelecomManager)
            {
                // start the Bluetooth SCO channel if a headset is available
                Log.i("Audio", "setupAudio - startBluetoothSco");
                try
                {
                    audioManager.startBluetoothSco();
                }
                catch (NullPointerException e)
                {
                    Log.d("Partner", "startBluetoothSco() failed. no bluetooth device connected.");
                }
                audioManager.setSpeakerphoneOn(false);
            }
        }
        else
        {
            Log.w("Partner", "Failed to get AudioManager");
        }
        return rc;
    }

    /**
     * Releases both devices and, without Telecom, undoes setupAudio's mode, SCO and focus changes.
     */
    private void cleanupAudio()
    {
        if (audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }
        if (audioTrack != null)
        {
            Log.i("Audio", "audioTrack release");
            audioTrack.release();
            Log.i("Audio", "audioTrack free");
            audioTrack = null;
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            if (!useTelecomManager)
            {
                Log.d("Partner", "cleanupAudio - AudioManager setMode MODE_NORMAL");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Log.i("Audio", "cleanupAudio - stopBluetoothSco");
                audioManager.stopBluetoothSco();
                // stop requesting focus
                audioManager.abandonAudioFocus(audioFocusListener);
            }
            Log.d("Partner", "cleanupAudio - mode " + audioManager.getMode());
        }
    }

    private boolean audioMute = false;

    /**
     * Native codec handles, where 0 means none; stopAudio destroys each one and sets it back to 0.
     */
    private long opus_encoder = 0;
    private long opus_decoder = 0;
    private long opusBitrate = 16000;
    private long opusTxGain = 0;
    private long opusRxGain = 0;

    private long g722_encoder = 0;
    private long g722_decoder = 0;

    /**
     * The server is told the bitrate and transmit gain only on a live binary connection. The local
     * encoder gets the new bitrate only when startAudio next creates it.
     */
    private void setOpusBitrate(long value)
    {
        opusBitrate = value;
        if (connected && binary)
        {
            sendCommand(String.format("OPUS, %d, %d\n", opusBitrate, opusTxGain));
        }
    }

    private void setOpusTxGain(long value)
    {
        opusTxGain = value;
        if (connected && binary)
        {
            sendCommand(String.format("OPUS, %d, %d\n", opusBitrate, opusTxGain));
        }
    }

    private void setOpusRxGain(long value)
    {
        opusRxGain = value;
    }

    /**
     * Captures 20 ms blocks of 320 samples at 16 kHz, each in a fresh array because the frame is
     * handed to another thread. The blocking read paces the loop. AGC is applied, muting then
     * zeroes the frame, and the frame is posted to AudioHandler. If the recorder never
     * initialised, the thread ends at once.
     */
    class AudioInputRunnable implements Runnable
    {
        int count = 0;

        @Override
        public void run()
        {
            int sampleCount = rec_rate * 20 / 1000;
            Log.d("Audio", "rec_bufsize " + sampleCount);
            AGC myagc = new AGC(true, 8000, 5);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
                audioRecord.startRecording();
                while (!stopAudio)
                {
                    try
                    {
                        short[] audioInput = new short[sampleCount];
                        int samplesRead = audioRecord.read(audioInput, 0, sampleCount);
                        inputFrames += 1;
                        inputSamples += samplesRead;
                        myagc.Apply(audioInput, sampleCount);

                        if (audioMute)
                        {
                            silence(audioInput);
                        }

                        count += 1;
                        android.os.Message msg = android.os.Message.obtain(audioHandler, 0, audioInput);
                        msg.sendToTarget();
                    }
                    catch (Exception ex)
                    {
                        Log.e("Audio", "AudioInput Exception " + ex.toString());
                    }
                }
            }
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            {
                audioRecord.stop();
            }
        }
    }

    /**
     * Plays 30 ms blocks of 480 samples, each assembled from three 160-sample jitter-buffer
     * frames, with a silent 160-sample frame standing in for any frame that is not ready. Every
     * queued frame must be 160 samples so that three fill a block exactly. Ringing and
     * call-waiting tones are applied, then AGC, then the block is written. Before play, the track
     * is filled with silence until a write accepts less than a whole block.
     */
    class AudioOutputRunnable implements Runnable
    {
        int count = 0;

        @Override
        public void run()
        {
            int sampleCount = 30 * play_rate / 1000;
            Log.d("Audio", "play_bufsize " + sampleCount);
            short[] buffer = new short[sampleCount];
            AGC myagc = new AGC(true, 30000, 4, 0xf333);
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
            {
                // pre-fill the AudioTrack buffer with silence until it is full
                short[] silence = new short[sampleCount];
                silence(silence);
                int samplesWrittenToTrack = audioTrack.write(silence, 0, silence.length);
                int totalSamplesWrittenToTrack = samplesWrittenToTrack;
                while (samplesWrittenToTrack >= silence.length)
                {
                    short[] silence2 = new short[sampleCount];
                    silence(silence2);
                    samplesWrittenToTrack = audioTrack.write(silence2, 0, silence2.length);
                    totalSamplesWrittenToTrack += samplesWrittenToTrack;
                }
                Log.d("Audio", "Pre-filled AudioTrack buffer with " + totalSamplesWrittenToTrack + " bytes");

                int ringingOffset = 0;
                int waitingOffset = 0;

                audioTrack.play();
                while (!stopAudio)
                {
                    try
                    {
                        buffer = new short[sampleCount];
                        for (int i = 0; i < sampleCount; )
                        {
                            short[] frame = rxqGet();
                            if (frame == null)
                            {
                                frame = new short[10 * play_rate / 1000];
                                silence(frame);
                            }
                            System.arraycopy(frame, 0, buffer, i, frame.length);
                            i += frame.length;
                        }

                        // Ringing replaces the block from a looping clip position: with a
                        // 1000-sample clip at offset 800, 200 samples come from the end and 280
                        // from the start, leaving the offset at 280.
                        if (ringing && (ringingWav != null))
                        {
                            int remaining = ringingWav.length - ringingOffset;
                            int ringingCount = sampleCount;
                            int offset = 0;
                            if (remaining < ringingCount)
                            {
                                System.arraycopy(ringingWav, ringingOffset, buffer, 0, remaining);
                                ringingCount -= remaining;
                                offset += remaining;
                                ringingOffset = 0;
                            }
                            if (ringingCount > 0)
                            {
                                System.arraycopy(ringingWav, ringingOffset, buffer, offset, ringingCount);
                                ringingOffset += ringingCount;
                            }
                        }

                        // The call-waiting clip is added sample by sample, looping, on top of
                        // whatever the block already holds.
                        if (waiting && (waitingWav != null))
                        {
                            for (int i = 0; i < sampleCount; i++)
                            {
                                buffer[i] += waitingWav[waitingOffset++];
                                if (waitingOffset >= waitingWav.length)
                                {
                                    waitingOffset = 0;
                                }
                            }
                        }

                        myagc.Apply(buffer, sampleCount);

                        int playState = audioTrack.getPlayState();
                        if (playState != AudioTrack.PLAYSTATE_PLAYING)
                        {
                            Log.i("Audio", String.format("audioTrack play state %d", playState));
                        }
                        int playState1 = audioTrack.getPlayState();
                        if (playState1 != AudioTrack.PLAYSTATE_PLAYING)
                        {
                            Log.d("Audio", "playState " + playState1);
                        }
                        int samplesWritten = audioTrack.write(buffer, 0, sampleCount);
                        if (samplesWritten != sampleCount)
                        {
                            Log.d("Audio", "audioTrack.write(" + sampleCount + ") returned " + samplesWritten);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e("Audio", "AudioOutput Exception " + ex.toString());
                    }
                }
            }
            // Discards any queued frames so the next call starts with an empty buffer.
            rxqFlush();
            audioTrack.stop();
        }
    }

    /**
     * Tone clips at 16 kHz, loaded once in loadResources; a null clip disables its tone.
     */
    private static short[] ringingWav = null;
    private static short[] waitingWav = null;

    /**
     * Walks the RIFF chunks of a WAV resource. It reads the RIFF header and size, then each
     * chunk's id and size, takes the format and sample rate from fmt, and converts the data chunk
     * to 16 kHz samples. PCM at 8 kHz repeats each sample; A-law is expanded through the table and
     * also doubled at 8 kHz; other formats or rates return null. If no fmt chunk comes before
     * data, 16 kHz PCM is assumed. It returns at the first data chunk and skips other chunks.
     */
    private short[] loadWav(int resID)
    {
        short[] result = null;
        Application context = getApplication();
        try (InputStream is = context.getResources().openRawResource(resID))
        {
            byte[] riff = new byte[4];
            byte[] chunkSize = new byte[4];
            byte[] chunkBytes;
            int len;
            int pos = 0;
            pos += is.read(riff);
            pos += is.read(chunkSize);
            len = ByteBuffer.wrap(chunkSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
            pos += is.read(riff);
            short audioFormat = 1;
            int sampleRate = 16000;
            // pos counts the bytes consumed; the loop stops at the RIFF size plus the 8-byte
            // header, which is the end of the file.
            while (pos < len + 8)
            {
                pos += is.read(riff);
                pos += is.read(chunkSize);
                int subchunkSize = ByteBuffer.wrap(chunkSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
                String id = new String(riff, StandardCharsets.UTF_8);
                if (id.equals("fmt "))
                {
                    chunkBytes = new byte[subchunkSize];
                    pos += is.read(chunkBytes);
                    ByteBuffer b = ByteBuffer.wrap(chunkBytes).order(ByteOrder.LITTLE_ENDIAN);
                    audioFormat = b.getShort();
                    b.getShort(); // number of channels
                    sampleRate = b.getInt();
                }
                else if (id.equals("data"))
                {
                    chunkBytes = new byte[subchunkSize];
                    is.read(chunkBytes);
                    // convert to short[], upsampling if necessary
                    if (audioFormat == 1)
                    {
                        if (sampleRate == 8000)
                        {
                            ByteBuffer b = ByteBuffer.wrap(chunkBytes).order(ByteOrder.LITTLE_ENDIAN);
                            // 16-bit 8 kHz data: subchunkSize bytes hold subchunkSize/2 samples,
                            // which are doubled to subchunkSize samples, so 16000 bytes (one
                            // second) become 16000 samples at 16 kHz.
                            result = new short[subchunkSize];
                            int count = 0;
                            for (int i = 0; i < subchunkSize / 2; i++)
                            {
                                short sample = b.getShort();
                                result[count++] = sample;
                                result[count++] = sample;
                            }
                        }
                        else if (sampleRate == 16000)
                        {
                            result = new short[subchunkSize / 2];
                            ByteBuffer b = ByteBuffer.wrap(chunkBytes).order(ByteOrder.LITTLE_ENDIAN);
                            b.asShortBuffer().get(result);
                        }
                        else
                        {
                            // error - unsupported sample rate
                        }
                    }
                    else if (audioFormat == 6)
                    {
                        if (sampleRate == 8000)
                        {
                            // WAV format 6 is A-law, one byte per sample; at 8 kHz each byte
                            // becomes two samples.
                            result = new short[subchunkSize * 2];
                            AlawToLinear2(chunkBytes, 0, result, 0, subchunkSize, null);
                        }
                        else if (sampleRate == 16000)
                        {
                            result = new short[subchunkSize];
                            AlawToLinear(chunkBytes, 0, result, 0, subchunkSize);
                        }
                        else
                        {
                            // error - unsupported sample rate
                        }
                    }
                    else
                    {
                        // error - unsupported audio format
                    }
                    return result;
                }
                else
                {
                    // skip other chunks
                    pos += is.skip(subchunkSize);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e("Partner", "Error loading resources: " + ex.toString());
        }
        return result;
    }

    /**
     * Expands each A-law byte to one 16-bit sample through the table, masking the byte to 0..255
     * for the index.
     */
    private void AlawToLinear(byte[] alawInput, int inputOffset, short[] pcmOutput, int outputOffset, int length)
    {
        int inputOffsetEnd = inputOffset + length;
        while (inputOffset < inputOffsetEnd)
        {
            int i = alawInput[inputOffset] & 255;
            pcmOutput[outputOffset] = alawToLinearTable[i];
            inputOffset++;
            outputOffset++;
        }
    }

    /**
     * Expands A-law and doubles the rate by emitting each sample twice, so 80 bytes give 160
     * samples. With a filter, each copy passes through it separately, so the filter state follows
     * the doubled stream.
     */
    private void AlawToLinear2(byte[] alawInput, int inputOffset, short[] pcmOutput, int outputOffset,
            int length, Filter outputFilter)
    {
        int inputOffsetEnd;
        if (outputFilter != null)
        {
            for (inputOffsetEnd = inputOffset + length; inputOffset < inputOffsetEnd; inputOffset++)
            {
                int i = alawInput[inputOffset] & 255;
                short temp = alawToLinearTable[i];
                pcmOutput[outputOffset++] = outputFilter.Apply(temp);
                pcmOutput[outputOffset++] = outputFilter.Apply(temp);
            }
        }
        else
        {
            for (inputOffsetEnd = inputOffset + length; inputOffset < inputOffsetEnd; inputOffset++)
            {
                int i = alawInput[inputOffset] & 255;
                pcmOutput[outputOffset++] = alawToLinearTable[i];
                pcmOutput[outputOffset++] = alawToLinearTable[i];
            }
        }
    }

    /**
     * Halves the rate. With a filter, both input samples go through it and only the first filtered
     * result is kept. Without one, each pair is averaged: 100 and 300 give 200 and table entry
     * 200, while -2 and -4 give -3, masked to 0xfffd. from must hold 2 × samples values.
     */
    private void LinearToAlaw2(short[] from, byte[] to, int samples, Filter inputFilter)
    {
        if (inputFilter != null)
        {
            int j = 0;
            for (int i = 0; i < samples; i++)
            {
                int mix = inputFilter.Apply(from[j++]);
                inputFilter.Apply(from[j++]);
                int index = mix & 0xffff;
                to[i] = linearToAlawTable[index];
            }
        }
        else
        {
            int j = 0;
            for (int i = 0; i < samples; i++)
            {
                int mix = ((from[j++] + from[j++]) >> 1) & 0xffff;
                to[i] = linearToAlawTable[mix];
            }
        }
    }

    /**
     * The A-law expansion table (256 entries) and the compression table indexed by a 16-bit sample
     * pattern (65536 entries), both filled by loadResources.
     */
    private static short[] alawToLinearTable;
    private static byte[] linearToAlawTable;

    /**
     * Loads a2l as 256 little-endian 16-bit values, so bytes 0x10, 0x02 give 0x0210, and l2a as
     * 65536 bytes. It then decodes the ringing and call-waiting clips, which rely on the A-law
     * table. An IOException is logged, and whatever had not yet loaded stays unloaded.
     */
    private void loadResources()
    {
        try
        {
            InputStream is = getResources().openRawResource(R.raw.a2l);
            alawToLinearTable = new short[256];
            for (int i = 0; i < 256; i++)
            {
                int low = is.read();
                int high = is.read();
                alawToLinearTable[i] = (short) (low + (high << 8));
            }
            is.close();
            is = getResources().openRawResource(R.raw.l2a);
            linearToAlawTable = new byte[65536];
            for (int i = 0; i < 65536; i++)
            {
                linearToAlawTable[i] = (byte) is.read();
            }
            is.close();
            ringingWav = loadWav(R.raw.ringing);
            waitingWav = loadWav(R.raw.call_waiting);
        }
        catch (IOException ex)
        {
            Log.e("Partner", "Error loading resources: " + ex.toString());
        }
    }

    /**
     * JNI entry points in native-lib. The create functions return an opaque handle that the Java
     * code treats as 0 for none, and the other functions take that handle first. OpusDecode is
     * called with a 320-sample limit and decode_fec 0.
     */
    native void OpusDecoderDestroy(long obj);

    native int OpusDecode(long obj, byte[] data, int len, short[] pcm, int frame_size, int decode_fec);

    native long OpusDecoderCreate(int Fs, int channels, int[] error);

    native int OpusDecoderSetGain(long obj, long gain);

    native int OpusEncode(long obj, short[] pcm, int frame_size, byte[] data, int max_data_bytes);

    native void OpusEncoderDestroy(long obj);

    native long OpusEncoderCreate(int Fs, int channels, int[] error);
    native int OpusEncoderSetSignal(long obj, long signal);
    native int OpusEncoderSetBitrate(long obj, long bitrate);

    /**
     * Callers use the return values as the number of samples decoded and the number of bytes
     * encoded.
     */
    native int G722Decode(long obj, byte[] encoded, short[] pcm, int len);

    native void G722DecoderDestroy(long obj);

    native long G722DecoderCreate();

    native int G722Encode(long obj, short[] pcm, byte[] encoded, int len);

    native void G722EncoderDestroy(long obj);

    native long G722EncoderCreate();
}
