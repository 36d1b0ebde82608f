package com.evvevo.partnerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvevo.app.iPCS.Host;
import com.evvevo.app.iPCS.Phone;
import com.evvevo.app.iPCS.R;
import com.evvevo.app.iPCS.ServerTest;
import com.evvevo.app.iPCS.Speaker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import pbxstub.PartnerServer;

/** Call audio both ways, A-law or G.722, with the tones mixed in. */
public class AudioTest extends ServerTest {

    /** The host's microphone: a 1 kHz tone at 16 kHz, delivered in real time. */
    public static void microphone() {
        // Each AudioRecord opened after this call reads from a new source with its own phase, so
        // its tone stays continuous from one read to the next.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            double phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (4000 * Math.sin(phase));
                    // The phase advances by 2π·1000/16000 per sample, 16 samples a cycle, which is
                    // 1 kHz at 16 kHz.
                    phase += 2 * Math.PI * 1000 / 16000;
                }
                try {
                    // size/16 is the length in milliseconds at 16 samples per ms, so 320 samples
                    // sleep 20 ms and reads come at a real-time pace; by integer division fewer
                    // than 16 samples don't sleep at all.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the thread reading audio can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Zero crossings per second of a signal at the given rate, and its peak. */
    static double[] measure(short[] s, int from, int rate) {
        // A sine crosses zero twice a cycle, so crossings·rate/samples/2 is its frequency; zero
        // counts as positive. For example, 1 kHz at 8000 Hz over 7200 samples gives about 1800
        // crossings, and 1800·8000/7200/2 = 1000. The peak is the largest absolute sample after
        // index from.
        int crossings = 0;
        int peak = 0;
        for (int i = from + 1; i < s.length; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                crossings++;
            }
            peak = Math.max(peak, Math.abs(s[i]));
        }
        return new double[]{crossings * (double) rate / (s.length - from) / 2, peak};
    }

    /** Alice dials Bob from the dial pad; Bob's phone takes the call. Gives its reference. */
    String dialBob(Phone bob) throws Exception {
        login("2001", "alpha1");
        microphone();
        ((android.widget.TextView) activity.findViewById(R.id.textView2)).setText("2002");
        activity.onClick(activity.findViewById(R.id.buttonb));
        // Bob's phone sees the server's NEWCALL,,<rem> and takes field 2 as the server's
        // reference. It answers NEWCALL,<rem>,<loc> with its own local reference 00000004, on
        // which the server sends it inSETUP.
        String rem = bob.expect("NEWCALL")[2];
        bob.send("NEWCALL," + rem + ",00000004");
        return rem;
    }

    /** Alice calls Bob, who answers; telecom gives the call audio focus. */
    Phone connectedCall() throws Exception {
        Phone bob = phone("2002", "bravo2");
        String rem = dialBob(bob);
        // The server finds Bob's leg by 00000004 and connects both legs, sending inCONNECT to each
        // side.
        bob.send("CONNECT," + rem + ",00000004");
        Host.waitFor("connected", () -> !partner.calls.isEmpty() && partner.calls.get(0).state == CallRecord.CallState.Connected);
        // A new PartnerConnectionService is told that it gained connection service focus, in place
        // of the system's callback.
        Robolectric.buildService(PartnerConnectionService.class).create().get().onConnectionServiceFocusGained();
        return bob;
    }

    /** The next audio frame Bob receives, while the app's main thread runs. */
    public static byte[] nextFrame(Phone bob) throws Exception {
        // Bob's queue is polled in 10 ms slices for up to 5 s, with the app's main looper idled
        // between polls so that work it posts keeps running; after that the test fails with "no
        // audio".
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            byte[] frame = bob.audio.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (frame != null) {
                return frame;
            }
            Host.idle();
        }
        throw new AssertionError("no audio");
    }

    /** The A-law frames Bob receives in the next second, decoded with G.711. */
    static short[] receiveAlaw(Phone bob) throws Exception {
        // Frames queued before the measurement, such as those from call setup, are dropped first.
        bob.audio.clear();
        // 8000 samples are one second at 8 kHz.
        short[] pcm = new short[8000];
        int n = 0;
        while (n < pcm.length) {
            byte[] frame = nextFrame(bob);
            // 160 bytes are 20 ms of A-law at 8 kHz, one byte a sample; the last frame is cut off
            // at pcm.length.
            assertEquals(160, frame.length);
            for (int i = 0; i < frame.length && n < pcm.length; i++) {
                // & 0xff turns the signed byte into the code from 0 to 255 that alaw2linear reads.
                pcm[n++] = G711Test.alaw2linear(frame[i] & 0xff);
            }
        }
        return pcm;
    }

    @After
    public void stopAudio() {
        // Guarded, since partner may not be set when the test stopped early.
        if (partner != null) {
            partner.stopAudio();
        }
    }

    @Test
    public void alawBothWaysWithTheFilter() throws Exception {
        Path data = Files.createTempFile("pbx", ".txt");
        // The server is restarted on a copy of the data file whose features record reads 1 instead
        // of 9. The server sends that value in its answer to BINARY, and this test reads the
        // frames the app then sends as A-law.
        Files.write(data, Files.readString(Paths.get("stubs/pbx-data.txt")).replace("features,9", "features,1").getBytes());
        server.close();
        server = new PartnerServer(0, data);
        Phone bob = connectedCall();
        // the microphone's 1 kHz reaches Bob as 8 kHz A-law
        double[] heard = measure(receiveAlaw(bob), 800, 8000);
        assertEquals(1000, heard[0], 60);
        assertTrue(heard[1] > 1000);

        // Bob's 500 Hz A-law is played at 16 kHz
        byte[] frame = new byte[160];
        // The first take discards what was played earlier, so the second take covers only these
        // frames.
        Speaker.take();
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 160; i++) {
                // The sample index f·160+i keeps the 500 Hz sine continuous across frames; 50
                // frames of 160 samples at 8 kHz are one second.
                frame[i] = (byte) G711Test.linear2alaw((int) (3000 * Math.sin(2 * Math.PI * 500 * (f * 160 + i) / 8000)));
            }
            bob.frame(1, frame);
            // One frame every 20 ms keeps the frames at real-time pace.
            Thread.sleep(20);
            Host.idle();
        }
        short[] played = Speaker.take();
        // Measuring starts a third of the way into the played samples, skipping the start, at the
        // 16 kHz rate they are played at.
        double[] out = measure(played, played.length / 3, 16000);
        assertEquals(500, out[0], 60);
        assertTrue(out[1] > 3000);
    }

    @Test
    public void g722BothWaysThroughNativeLib() throws Exception {
        Phone bob = connectedCall();
        assertTrue(partner.supports_g722);
        bob.audio.clear();
        // G.722 decodes each byte into two 16 kHz samples, hence an output buffer of twice the
        // frame length.
        long decoder = partner.G722DecoderCreate();
        short[] pcm = new short[16000];
        int n = 0;
        while (n < pcm.length) {
            byte[] frame = nextFrame(bob);
            short[] out = new short[frame.length * 2];
            int got = partner.G722Decode(decoder, frame, out, frame.length);
            // The last frame is cut to fit, but n still grows by got, which ends the loop.
            System.arraycopy(out, 0, pcm, n, Math.min(got, pcm.length - n));
            n += got;
        }
        partner.G722DecoderDestroy(decoder);
        // 1600 samples, 100 ms at 16 kHz, are skipped before measuring.
        double[] heard = measure(pcm, 1600, 16000);
        assertEquals(1000, heard[0], 60);
        assertTrue(heard[1] > 1000);

        // Bob's side encodes a 700 Hz tone in frames of 320 samples, 20 ms at 16 kHz; copyOf keeps
        // only the bytes that G722Encode reports.
        long encoder = partner.G722EncoderCreate();
        Speaker.take();
        short[] tone = new short[320];
        for (int f = 0; f < 50; f++) {
            for (int i = 0; i < 320; i++) {
                tone[i] = (short) (3000 * Math.sin(2 * Math.PI * 700 * (f * 320 + i) / 16000));
            }
            byte[] encoded = new byte[160];
            bob.frame(4, java.util.Arrays.copyOf(encoded, partner.G722Encode(encoder, tone, encoded, 320)));
            Thread.sleep(20);
            Host.idle();
        }
        partner.G722EncoderDestroy(encoder);
        short[] played = Speaker.take();
        double[] out = measure(played, played.length / 3, 16000);
        assertEquals(700, out[0], 60);
    }

    @Test
    public void ringbackAndCallWaitingTonesAreMixedIn() throws Exception {
        Phone bob = phone("2002", "bravo2");
        String rem = dialBob(bob);
        // From Bob's ALERTING the server sends inALERTING to Alice's leg, which the app shows as
        // the call state Alerting.
        bob.send("ALERTING," + rem + ",00000004");
        Host.waitFor("alerting", () -> !partner.calls.isEmpty() && partner.calls.get(0).state == CallRecord.CallState.Alerting);
        Robolectric.buildService(PartnerConnectionService.class).create().get().onConnectionServiceFocusGained();
        Speaker.take();
        // Half a second of what Speaker plays is collected and measured.
        Thread.sleep(500);
        // 400 Hz and 450 Hz together: the ringing WAV's first 400 ms
        double[] ringback = measure(Speaker.take(), 0, 16000);
        assertTrue(ringback[1] > 3000);
        // 400 ms of 425 Hz on average, then a pause
        assertEquals(375, ringback[0], 75);

        bob.send("CONNECT," + rem + ",00000004");
        Host.waitFor("connected", () -> partner.calls.get(0).state == CallRecord.CallState.Connected);
        // With call waiting set on the connected call, the next 150 ms played must carry a tone of
        // about 400 Hz.
        partner.setCallWaiting(true);
        Speaker.take();
        Thread.sleep(150);
        double[] waiting = measure(Speaker.take(), 0, 16000);
        assertEquals(400, waiting[0], 60);
    }
}
