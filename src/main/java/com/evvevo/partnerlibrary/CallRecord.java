/*
 * Represents one call twice over: as the app's record of its numbers, names, references and state,
 * and as the telecom Connection that the platform drives. The constructor sets most text fields to
 * empty strings, sets state to None and records the creation time. Telecom answer, reject,
 * disconnect, hold and unhold callbacks are passed on to the registered PartnerActivity when there
 * is one, and setSpeaker moves the call's audio between the speaker and the other outputs.
 */
package com.evvevo.partnerlibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.O)
public class CallRecord extends Connection {

    public enum CallState {

        None,
        Idle,
        OverlapDial,
        Proceeding,
        Alerting,
        Ringing,
        Connected,
        Disconnected,
        Incoming
    }

    public String number;
    public String name;
    public String localName;
    public String localNumber;
    /**
     * Local call reference. onShowIncomingCallUi sends it as the "callRef" extra, which is the key
     * the connection service uses to find a record through findCallByLocalId.
     */
    public int loc_cr = 0;
    public String rem_cr = "";
    public String remextn;
    public int tune = 1;
    public int autoanswer = 0;
    public String pickupNumber;
    public String pickupName;
    public int pickupSlot;
    public CallState state;
    public boolean active;
    public long timestamp;
    public boolean incoming;
    public boolean answered;
    Partner partner;

    public int releaseReason = 0;

    public CallRecord(Partner _partner) {
        super();
        partner = _partner;
        // localName and localNumber are not set here, so they stay null, unlike the other text
        // fields.
        number = "";
        name = "";
        remextn = "";
        pickupNumber = "";
        pickupName = "";
        pickupSlot = 0;
        state = CallState.None;
        active = false;
        timestamp = System.currentTimeMillis();
        incoming = false;
        answered = false;
    }

    /**
     * From Android Q on, the route is picked from the supported-route mask of the current call
     * audio state. On older versions, speakerphone and Bluetooth SCO are switched through
     * AudioManager instead.
     */
    public void setSpeaker(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CallAudioState audioState = getCallAudioState();
            if (audioState == null) {
                MyLog.d("CallRecord", "setSpeaker - failed to get call state");
                return;
            }
            // Earpiece is the default, so asking for the speaker when it is not supported leaves
            // the call on the earpiece.
            int route = CallAudioState.ROUTE_EARPIECE;
            int supported = audioState.getSupportedRouteMask();
            if (on) {
                if ((supported & CallAudioState.ROUTE_SPEAKER) != 0) {
                    route = CallAudioState.ROUTE_SPEAKER;
                }
            } else {
                // Turning the speaker off prefers Bluetooth, then a wired headset, then the
                // earpiece, and falls back to the speaker only when none of these is supported.
                // For example, a mask holding earpiece and wired headset gives the wired headset.
                if ((supported & CallAudioState.ROUTE_BLUETOOTH) != 0) {
                    route = CallAudioState.ROUTE_BLUETOOTH;
                } else if ((supported & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
                    route = CallAudioState.ROUTE_WIRED_HEADSET;
                } else if ((supported & CallAudioState.ROUTE_EARPIECE) == 0) {
                    route = CallAudioState.ROUTE_SPEAKER;
                }
            }
            MyLog.d("CallRecord", "setSpeaker - setAudioRoute(" + CallAudioState.audioRouteToString(route) + "), supported " + Integer.toString(supported, 16));
            setAudioRoute(route);
        } else {
            AudioManager am = (AudioManager) partner.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Speaker on stops Bluetooth SCO and speaker off tries to start it. In both cases
                // speakerphone is then set to match the argument.
                if (on) {
                    MyLog.d("CallRecord", "setSpeaker - stopBluetoothSco");
                    am.stopBluetoothSco();
                } else {
                    MyLog.d("CallRecord", "setSpeaker - startBluetoothSco");
                    try {
                        am.startBluetoothSco();
                    } catch (NullPointerException ne) {
                        MyLog.d("CallRecord", "setSpeaker - startBluetoothSco() failed. no bluetooth device connected.");
                    }
                }
                MyLog.d("CallRecord", "setSpeaker - AudioManager setSpeakerphoneOn(" + (on ? "1" : "0") + ")");
                am.setSpeakerphoneOn(on);
            }
        }
    }


    @Override
    public void onShowIncomingCallUi() {
        if (partner.activityClass != null) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            Intent intent = new Intent(partner.getBaseContext(), partner.activityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setAction("incomingCall");
            intent.putExtra("callRef", this.loc_cr);
            Log.i("Partner", "onShowIncomingCallUi - startActivity(incomingCall)");
            partner.getApplication().startActivity(intent);
        } else {
            Log.i("Partner", "onShowIncomingCallUi - activityClass is null");
        }
    }

    @Override
    public void onAnswer() {
        // Each telecom callback below acts only when an activity is registered. Otherwise it does
        // nothing and the Connection state stays as it was.
        if (partner.activity != null) {
            partner.activity.answerCall(this);
        }
    }

    @Override
    public void onReject() {
        if (partner.activity != null) {
            partner.activity.endCall(this);
            // Reject also refreshes the badges, which disconnect does not do.
            partner.activity.updateBadges();
        }
    }

    @Override
    public void onDisconnect() {
        if (partner.activity != null) {
            partner.activity.endCall(this);
        }
    }

    @Override
    public void onHold() {
        Log.d("Partner", "onHold");
        if (partner.activity != null) {
            partner.activity.holdCall(this);
            // The record is marked held, or active in onUnhold, only after the activity has been
            // told, and never when there is no activity.
            setOnHold();
        }
    }

    @Override
    public void onUnhold() {
        Log.d("Partner", "onUnHold");
        if (partner.activity != null) {
            partner.activity.retrieveCall(this);
            setActive();
        }
    }
}
