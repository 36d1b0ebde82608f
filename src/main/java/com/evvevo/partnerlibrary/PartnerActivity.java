/*
 * Callbacks the app implements to receive login, connection, contact, setting and call events from
 * the library. CallRecord passes telecom answer, reject, disconnect, hold and unhold to
 * answerCall, endCall, holdCall and retrieveCall, and the connection service calls removeCall and
 * updateBadges when a connection fails.
 */
package com.evvevo.partnerlibrary;

public interface PartnerActivity {

    void updateCallDetails(CallRecord cr);

    void updateBadges();

    void partnerLoggedIn();

    void partnerLoggedOut();

    void partnerDisconnected();

    void updateContacts();

    void updateFavourites();

    void updateHistory();

    void updateBlfState(String extention, Integer state);

    void settingChanged(String section, String key, String value);

    void foundContact(String number, Contact contact);

    void updateConnectionStatus(String contact, String state);

    void newCall(CallRecord cr);

    void answerCall(CallRecord cr);

    void holdCall(CallRecord cr);

    void retrieveCall(CallRecord cr);

    void endCall(CallRecord cr);

    void removeCall(CallRecord cr);

    void callAlerting(CallRecord cr);

    void callConnected(CallRecord cr);

    void callProceeding(CallRecord cr);

    void callOverlapDial(CallRecord cr);
}
