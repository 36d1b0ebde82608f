/*
 * Tests AGC and Filter directly on generated sines, without Robolectric or the server. tone builds
 * the input samples, AGC.Apply changes an array in place and Filter.Apply maps one sample at a
 * time. peak then gives the largest absolute sample for the asserts.
 */
package com.evvevo.partnerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the call audio rests on: AGC's gain and the 16 kHz FIR filter. */
public class CodecRulesTest {

    /**
     * Sample i is amplitude·sin(2π·f·i/rate), cut to a short; an amplitude of 32767 stays within
     * range.
     */
    static short[] tone(int amplitude, double frequency, int rate, int count) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            s[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * i / rate));
        }
        return s;
    }

    /**
     * Each sample is widened to int before Math.abs, so -32768 gives 32768 rather than staying
     * negative.
     */
    static int peak(short[] s) {
        int p = 0;
        for (short v : s) {
            p = Math.max(p, Math.abs(v));
        }
        return p;
    }

    @Test
    public void agcCutsClippingRaisesQuietSpeechAndDecaysInSilence() {
        AGC agc = new AGC(true, (short) 8000, 5);
        short[] loud = tone(32767, 1000, 16000, 320);
        agc.Apply(loud, loud.length);
        assertTrue(peak(loud) < 8000);

        // quiet speech is raised towards the target peak, a step each 1600 samples
        agc = new AGC(true, (short) 8000, 5);
        short[] quiet = null;
        // 600 frames of 320 samples are 192000 samples, 12 s at 16 kHz, or 120 steps of 1600
        // samples. The peak must end within 400 of 7600.
        for (int i = 0; i < 600; i++) {
            quiet = tone(2000, 1000, 16000, 320);
            agc.Apply(quiet, quiet.length);
        }
        assertEquals(7600, peak(quiet), 400);

        // a long silence brings the gain down to one half
        for (int i = 0; i < 400; i++) {
            short[] silence = tone(100, 1000, 16000, 320);
            agc.Apply(silence, silence.length);
        }
        short[] after = tone(1000, 1000, 16000, 320);
        agc.Apply(after, after.length);
        // An input peak of 1000 coming out near 500 shows a gain of one half.
        assertEquals(500, peak(after), 30);

        // disabled, it leaves the samples alone
        AGC off = new AGC(false, (short) 8000, 5);
        short[] same = tone(2000, 1000, 16000, 320);
        off.Apply(same, same.length);
        assertEquals(2000, peak(same), 1);
    }

    @Test
    public void filterPassesSpeechAndStopsAboveFourKilohertz() {
        Filter low = new Filter(16000);
        short[] speech = tone(10000, 1000, 16000, 1600);
        int p = 0;
        for (int i = 0; i < speech.length; i++) {
            short out = low.Apply(speech[i]);
            // The first 100 outputs are skipped while the filter's history fills with input.
            if (i > 100) {
                p = Math.max(p, Math.abs(out));
            }
        }
        assertEquals(10000, p, 1500);

        Filter high = new Filter(16000);
        p = 0;
        short[] hiss = tone(10000, 6000, 16000, 1600);
        for (int i = 0; i < hiss.length; i++) {
            short out = high.Apply(hiss[i]);
            if (i > 100) {
                p = Math.max(p, Math.abs(out));
            }
        }
        assertTrue("6 kHz peak " + p, p < 1500);

        assertEquals(0, new Filter(8000).Apply((short) 1234));
    }
}
