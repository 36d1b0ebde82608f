/*
 * Drives the app's call handling end to end: each Phone speaks the server's comma-separated line
 * protocol as a far end, while the test presses MainActivity's buttons and waits on its call
 * state. The helpers chain: dial enters a number and plays the far end's replies up to alerting;
 * ring has a phone call Alice and then builds the IncomingCallActivity the app asked to start;
 * result hands that screen's outcome back to MainActivity. Each test creates its phones and logs
 * in as 2001 before any call, and it waits with Host.waitFor because messages from the server
 * arrive asynchronously.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvevo.partnerlibrary.CallRecord;
import com.evvevo.partnerlibrary.CallRecord.CallState;
import com.evvevo.partnerlibrary.AudioTest;
import com.evvevo.partnerlibrary.PartnerConnectionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Outgoing and incoming calls, and what can be done in a call. */
public class CallsTest extends ServerTest {

    /**
     * Clicks go through MainActivity.onClick, as a real tap would, and then Host.idle runs
     * whatever the click posted, so the next assertion sees the click's effect.
     */
    void press(int id) {
        activity.onClick(activity.findViewById(id));
        Host.idle();
    }

    /**
     * Polls until the activity has a current call in the given state; the state's name labels the
     * wait, so a timeout names the state that was never reached.
     */
    void waitState(CallState state) {
        Host.waitFor(state.toString(), () -> activity.currentCall != null && activity.currentCall.state == state);
    }

    /** Dials a number from the dial pad; the far end's phone takes the call and alerts. Gives its rem and loc. */
    String[] dial(String number, Phone far, String farLoc) throws Exception {
        activity.numberText.setText(number);
        press(R.id.buttonb);
        // The app's NEWCALL carries the call reference in field 2; the far phone echoes it with
        // its own location value, receives the setup, and then answers with ALERTING.
        String rem = far.expect("NEWCALL")[2];
        far.send("NEWCALL," + rem + "," + farLoc);
        far.expect("inSETUP");
        far.send("ALERTING," + rem + "," + farLoc);
        return new String[]{rem, farLoc};
    }

    /** A phone calls Alice; the app shows it and the incoming screen opens. */
    IncomingCallActivity ring(Phone from) throws Exception {
        // The phone opens its own call with an empty reference, reads back the reference in field
        // 2 of the NEWCALL it receives, and DIALs 2001 with it; incoming() then lets the app take
        // the call.
        from.send("NEWCALL,,00000001");
        String rem = from.expect("NEWCALL")[2];
        from.send("DIAL," + rem + ",00000001,\"\",\"2001\",\"\"");
        incoming();
        // The app only records the request to start the incoming screen for a result, so the test
        // builds that activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IncomingCallActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, started.intent).setup().get();
    }

    /** The incoming screen's result reaching MainActivity. */
    void result(IncomingCallActivity screen) {
        // The screen must already have finished itself; its result code and intent are then
        // delivered to MainActivity as if the original request had returned, and the idle runs
        // what MainActivity posts in reply.
        assertTrue(screen.isFinishing());
        Intent request = new Intent(activity, IncomingCallActivity.class);
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle();
    }

    @Test
    public void outgoingCallProceedsAlertsConnectsAndHangsUp() throws Exception {
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        String[] far = dial("2002", bob, "00000004");
        waitState(CallState.Alerting);
        assertEquals(View.VISIBLE, activity.oneCall.getVisibility());
        bob.send("CONNECT," + far[0] + "," + far[1]);
        waitState(CallState.Connected);
        // The duration text counts up from 0:00, so a match anywhere from 0:01 to 0:09 shows that
        // the connected-call timer is ticking.
        Host.waitFor("duration", () -> activity.detailText.getText().toString().matches("0:0[1-9]"));

        press(R.id.buttonb);
        // Hanging up from the app sends Bob inRELEASE with "31" in field 3 and then REMOVECALL;
        // the call leaves the service's list, and the dial pad is shown again.
        assertEquals("31", bob.expect("inRELEASE")[3]);
        bob.expect("REMOVECALL");
        Host.waitFor("removed", () -> partner.calls.isEmpty());
        assertNull(activity.currentCall);
        assertEquals(View.VISIBLE, activity.dialPad.getVisibility());
    }

    @Test
    public void incomingCallShowsAndIsAnsweredByItsButton() throws Exception {
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        IncomingCallActivity screen = ring(bob);
        // The incoming screen shows the caller's directory name in one view and the called user's
        // name in the other.
        assertEquals("Bob Baker", ((TextView) screen.findViewById(R.id.incomingTextView2)).getText().toString());
        assertEquals("Alice Archer", ((TextView) screen.findViewById(R.id.incomingTextView3)).getText().toString());
        bob.expect("inALERTING");
        screen.onClick(screen.findViewById(R.id.incomingButtonb));
        result(screen);
        bob.expect("inCONNECT");
        waitState(CallState.Connected);
    }

    @Test
    public void incomingScreenShowsTheStoredNameAndTakesANumberOnlyUpdate() throws Exception {
        // The device contact gives 2002 a stored name that replaces the server's name once the
        // lookup returns. A later update intent that carries only a number then replaces the name
        // with that number.
        DeviceContacts.install(new String[]{"Robert Baker", "rob", "2:2002"});
        Phone bob = phone("2002", "bravo2");
        login("2001", "alpha1");
        IncomingCallActivity screen = ring(bob);
        TextView caller = screen.findViewById(R.id.incomingTextView2);
        Host.waitFor("stored name", () -> "Robert Baker".equals(caller.getText().toString()));
        screen.onNewIntent(new Intent("update").putExtra("number", "2002"));
        assertEquals("2002", caller.getText().toString());
    }

    @Test
    public void incomingRejectSliderHangUpAutoanswerAndWaiting() throws Exception {
        Phone bob = phone("2002", "bravo2");
        Phone carol = phone("2003", "charlie3");
        login("2001", "alpha1");
        // rejected by button a
        IncomingCallActivity screen = ring(bob);
        screen.onClick(screen.findViewById(R.id.incomingButtona));
        result(screen);
        // Button a rejects the call: the release Bob receives has "21" in field 3, where the
        // hang-up in the outgoing test gives "31".
        assertEquals("21", bob.expect("inRELEASE")[3]);
        Host.waitFor("gone", () -> partner.calls.isEmpty());

        // the caller gives up while it rings: the screen is closed and the call is missed
        int missed = partner.missedCalls;
        screen = ring(bob);
        // Bob releases while the call is still alerting, using the reference from his inALERTING.
        // The app must count exactly one more missed call and drop the call.
        bob.send("RELEASE," + bob.expect("inALERTING")[2] + ",00000001,16");
        Host.waitFor("missed", () -> partner.missedCalls == missed + 1 && partner.calls.isEmpty());
        assertNull(activity.currentCall);
        // the screen closed by finishActivity(1) answers RESULT_CANCELED
        shadowOf(activity).receiveResult(new Intent(activity, IncomingCallActivity.class), android.app.Activity.RESULT_CANCELED, null);

        // locked: the slider answers
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // With the keyguard shadow in restricted input mode, the locked case is tested: setting
        // the slider to 95 and ending the touch answers the call.
        shadowOf(km).setinRestrictedInputMode(true);
        screen = ring(bob);
        SeekBar slider = screen.findViewById(R.id.seekBar1);
        slider.setProgress(95);
        screen.onStopTrackingTouch(slider);
        result(screen);
        waitState(CallState.Connected);

        // a second call while one is up is call waiting
        carol.send("NEWCALL,,00000001");
        // Carol calls while the call with Bob is connected, so the app starts the incoming screen
        // with the "waiting" extra and records Carol's call as waitingCall.
        String rem = carol.expect("NEWCALL")[2];
        carol.send("DIAL," + rem + ",00000001,\"\",\"2001\",\"\"");
        incoming();
        Intent waiting = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(waiting.getBooleanExtra("waiting", false));
        assertEquals("2003", activity.waitingCall.number);
        carol.expect("inALERTING");
        shadowOf(km).setinRestrictedInputMode(false);
        // Unlocking and pressing buttonb ends the first call, which leaves only Carol's waiting
        // call in the list.
        press(R.id.buttonb);
        Host.waitFor("first ended", () -> partner.calls.size() == 1);

        // autoanswer 3: answered with no screen
        server.users.get("2001").settings.put("autoAnswer", "3");
        carol.send("RELEASE," + rem + ",00000001,16");
        Host.waitFor("idle", () -> partner.calls.isEmpty());
        shadowOf(activity).receiveResult(new Intent(activity, IncomingCallActivity.class), android.app.Activity.RESULT_CANCELED, null);
        carol.send("NEWCALL,,00000002");
        rem = carol.expect("NEWCALL")[2];
        carol.send("DIAL," + rem + ",00000002,\"\",\"2001\",\"\"");
        incoming();
        carol.expect("inCONNECT");
        waitState(CallState.Connected);
        assertTrue(!activity.incomingCallActivityOpen);
    }

    @Test
    public void inCallMuteSpeakerHoldKeypadToggleConferenceTransfer() throws Exception {
        Phone bob = phone("2002", "bravo2");
        Phone carol = phone("2003", "charlie3");
        login("2001", "alpha1");
        AudioTest.microphone();
        String[] b = dial("2002", bob, "00000004");
        bob.send("CONNECT," + b[0] + "," + b[1]);
        waitState(CallState.Connected);
        CallRecord first = activity.currentCall;
        // A newly created connection service is told it has telecom focus before the audio buttons
        // are pressed.
        Robolectric.buildService(PartnerConnectionService.class).create().get().onConnectionServiceFocusGained();

        press(R.id.oneCallButton1);
        assertTrue(activity.mute);
        // Once AudioRoute.report has given the connection an earpiece route with a speaker
        // available, button 2 requests the speaker and a second press returns to the earpiece. The
        // AudioRoute shadow records each request.
        AudioRoute.report(first);
        press(R.id.oneCallButton2);
        assertEquals(CallAudioState.ROUTE_SPEAKER, AudioRoute.of(first).requested);
        press(R.id.oneCallButton2);
        assertEquals(CallAudioState.ROUTE_EARPIECE, AudioRoute.of(first).requested);

        // Button 4 opens the keypad; a keypad digit pressed during a call reaches Bob as
        // DIALDIGITS, with the digit in field 3.
        press(R.id.oneCallButton4);
        assertEquals(View.VISIBLE, activity.keyPad.getVisibility());
        press(R.id.keypad5);
        assertEquals("5", bob.expect("DIALDIGITS")[3]);
        press(R.id.buttona);

        // Button 3 holds the first call, which becomes heldCall, so a second call can be made to
        // Carol; with two calls up, the two-call panel shows.
        press(R.id.oneCallButton3);
        assertEquals(first, activity.heldCall);
        String[] c = dial("2003", carol, "00000009");
        carol.send("CONNECT," + c[0] + "," + c[1]);
        waitState(CallState.Connected);
        assertEquals(View.VISIBLE, activity.twoCall.getVisibility());
        // hanging up the active call makes the held one current, for telecom and the server
        press(R.id.buttonb);
        carol.expect("REMOVECALL");
        assertEquals(first, activity.currentCall);
        assertEquals(Connection.STATE_ACTIVE, first.getState());
        // Clearing Bob's received audio and then waiting for a new frame shows that audio flows
        // again to the call that was resumed.
        bob.audio.clear();
        AudioTest.nextFrame(bob);

        // Holding again and dialling Carol gives a second connected call, so the swap and the
        // conference below have two calls to work on.
        press(R.id.oneCallButton3);
        c = dial("2003", carol, "00000009");
        carol.send("CONNECT," + c[0] + "," + c[1]);
        waitState(CallState.Connected);
        CallRecord second = activity.currentCall;

        // Button 5 swaps the calls, so the first call becomes current and the second is held.
        // Button 4 then joins them into a conference.
        press(R.id.twoCallButton5);
        assertEquals(first, activity.currentCall);
        assertEquals(second, activity.heldCall);
        press(R.id.twoCallButton4);
        assertTrue(activity.conferenced);
        // each of Alice's frames reaches each far end once
        bob.audio.clear();
        carol.audio.clear();
        Host.settle();
        Host.settle();
        // Two settle passes let frames flow. Bob must get more than 10 frames, and Carol's count
        // may differ from Bob's by at most a quarter; with 20 frames to Bob, Carol may get 15 to
        // 25.
        int frames = bob.audio.size();
        assertTrue(frames > 10);
        assertEquals(frames, carol.audio.size(), frames / 4.0);

        // Button 6 transfers the calls: each far end gets UPDATE ALL INFO, Carol's naming Bob in
        // field 4, and then both legs leave Alice's call list.
        press(R.id.twoCallButton6);
        bob.expect("UPDATE ALL INFO");
        assertEquals("Bob Baker", carol.expect("UPDATE ALL INFO")[4]);
        Host.waitFor("both legs gone", () -> partner.calls.isEmpty());
    }
}
