/*
 * Links the platform telecom service to the library's call records. Each creation callback gets
 * the Partner singleton and looks up the CallRecord by the integer "callRef" in the request
 * extras. A record that is found is set up as a self-managed, holdable connection and returned
 * itself; otherwise a failed connection with cause ERROR is returned. Failure callbacks remove the
 * record from the activity, and the focus callbacks stop or start the Partner's audio.
 */
package com.evvevo.partnerlibrary;

import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

public class PartnerConnectionService extends ConnectionService {

    public Partner partner = null;

    @Override
    public void onCreate() {
        Log.d("Partner", "PartnerConnectionService - onCreate");
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("Partner", "PartnerConnectionService - onCreateIncomingConnection");
        // A missing "callRef" extra reads as 0 from the Bundle.
        Partner partner = Partner.get();
        if (partner != null) {
            CallRecord cr = partner.findCallByLocalId(request.getExtras().getInt("callRef"));
            if (cr != null) {
                // Self-managed means the app supplies its own call UI and audio. The hold
                // capabilities let telecom send onHold and onUnhold to the record.
                cr.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
                cr.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);
                cr.setCallerDisplayName(cr.name, TelecomManager.PRESENTATION_ALLOWED);
                cr.setAddress(Uri.parse("tel:" + cr.number), TelecomManager.PRESENTATION_ALLOWED);
                return cr;
            }
        }
        // Reached when Partner is not running or when no record matches the reference.
        return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("Partner", "PartnerConnectionService - onCreateIncomingConnectionFailed");
        Partner partner = Partner.get();
        if (partner != null) {
            CallRecord cr = partner.findCallByLocalId(request.getExtras().getInt("callRef"));
            if (cr != null) {
                // For a failed incoming call the record is first released in Partner. The outgoing
                // failure path below only updates the activity.
                partner.releaseCall(cr);
                if (partner.activity != null) {
                    partner.activity.removeCall(cr);
                    partner.activity.updateBadges();
                }
            }
        }
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("Partner", "PartnerConnectionService - onCreateOutgoingConnection");
        Partner partner = Partner.get();
        if (partner != null) {
            CallRecord cr = partner.findCallByLocalId(request.getExtras().getInt("callRef"));
            // Unlike the incoming path, an outgoing call also needs a registered activity.
            if (cr != null && partner.activity != null) {
                cr.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
                cr.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);
                cr.setCallerDisplayName(cr.name, TelecomManager.PRESENTATION_ALLOWED);
                cr.setAddress(Uri.parse("tel:" + cr.number), TelecomManager.PRESENTATION_ALLOWED);
                // The call is passed to partner.sendNewCall before the connection is handed back
                // to telecom.
                partner.sendNewCall(cr);
                return cr;
            }
        }
        return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.d("Partner", "PartnerConnectionService - onCreateOutgoingConnectionFailed");
        Partner partner = Partner.get();
        if (partner != null) {
            CallRecord cr = partner.findCallByLocalId(request.getExtras().getInt("callRef"));
            if (cr != null && partner.activity != null) {
                partner.activity.removeCall(cr);
                partner.activity.updateBadges();
            }
        }
    }

    @Override
    public void onConnectionServiceFocusLost() {
        Log.d("Partner", "PartnerConnectionService - onConnectionServiceFocusLost");
        Partner partner = Partner.get();
        if (partner != null) {
            partner.stopAudio();
            // Telecom is told that focus has been released only after Partner's audio has stopped.
            this.connectionServiceFocusReleased();
        }
    }

    @Override
    public void onConnectionServiceFocusGained() {
        Log.d("Partner", "PartnerConnectionService - onConnectionServiceFocusGained");
        Partner partner = Partner.get();
        if (partner != null) {
            // Audio restarts when this service regains focus, and nothing is sent to telecom here.
            partner.startAudio();
        }
    }
}
