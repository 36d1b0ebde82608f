/*
 * Holds reference G.711 A-law expansion and compression functions. They check the a2l and l2a raw
 * resources here, and AudioTest uses them to decode and encode call frames. A further test sends a
 * 1 kHz sine through Partner's G.722 encoder and decoder and checks that the output follows the
 * input.
 */
package com.evvevo.partnerlibrary;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.evvevo.app.iPCS.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The A-law tables Partner loads, against ITU-T G.711, and the G.722 round trip of native-lib. */
@RunWith(RobolectricTestRunner.class)
public class G711Test {

    /** G.711 A-law expansion. */
    static short alaw2linear(int a) {
        // The xor with 0x55 undoes the inverted even bits. Bits 4 to 6 give the segment and the
        // low four bits the step, and 8 or 0x108 adds half a step and the segment's leading bit.
        // For example, code 0xFA becomes 0xAF, so t = 240, the segment is 2 and t grows to 504,
        // then is shifted once to 1008.
        a ^= 0x55;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        t += seg == 0 ? 8 : 0x108;
        if (seg > 1) {
            t <<= seg - 1;
        }
        // Bit 7 set means a positive sample.
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    /** G.711 A-law compression of a 16-bit sample. */
    static int linear2alaw(int pcm) {
        int mask = 0xd5;
        // The 16-bit sample is cut to 13 bits. A negative sample is mirrored with -pcm-1, so -1
        // lands on magnitude 0, and its mask leaves the sign bit clear.
        pcm >>= 3;
        if (pcm < 0) {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int seg = 0;
        // The segment is the smallest one with pcm at most 32·2^seg−1, and beyond segment 7 the
        // largest code is returned. For example, 1000 becomes 125 and lands in segment 2, giving
        // 0x2F, which the mask turns into 0xFA.
        while (seg < 8 && pcm > (0x20 << seg) - 1) {
            seg++;
        }
        if (seg >= 8) {
            return 0x7f ^ mask;
        }
        int a = seg << 4;
        a |= seg < 2 ? (pcm >> 1) & 0x0f : (pcm >> seg) & 0x0f;
        return a ^ mask;
    }

    @Test
    public void alawTablesMatchG711() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        try (InputStream a2l = res.openRawResource(R.raw.a2l); InputStream l2a = res.openRawResource(R.raw.l2a)) {
            for (int i = 0; i < 256; i++) {
                // Each of the 256 a2l entries is two bytes, low byte first.
                assertEquals("a2l " + i, alaw2linear(i), (short) (a2l.read() | (a2l.read() << 8)));
            }
            // l2a holds one byte for each 16-bit pattern; the cast makes entries from 32768 on
            // negative samples. The read of -1 afterwards checks that there are no bytes left
            // over.
            for (int i = 0; i < 65536; i++) {
                assertEquals("l2a " + i, linear2alaw((short) i), l2a.read());
            }
            assertEquals(-1, l2a.read());
        }
    }

    @Test
    public void g722RoundTripKeepsTheSignal() {
        Partner codec = new Partner();
        long enc = codec.G722EncoderCreate();
        long dec = codec.G722DecoderCreate();
        // 3200 samples are 200 ms at 16 kHz, which G.722 packs into 1600 bytes, two samples a
        // byte.
        short[] in = new short[3200];
        for (int i = 0; i < in.length; i++) {
            in[i] = (short) (5000 * Math.sin(2 * Math.PI * 1000 * i / 16000));
        }
        byte[] coded = new byte[1600];
        assertEquals(1600, codec.G722Encode(enc, in, coded, in.length));
        short[] out = new short[3200];
        assertEquals(3200, codec.G722Decode(dec, coded, out, coded.length));
        codec.G722EncoderDestroy(enc);
        codec.G722DecoderDestroy(dec);
        // after the codec's delay the output follows the input: best match within 40 samples
        double best = 0;
        // A normalised correlation over lags 0 to 39, skipping the first 100 ms; a best value near
        // 1 means the output is a delayed copy of the input.
        for (int lag = 0; lag < 40; lag++) {
            double dot = 0, e1 = 0, e2 = 0;
            for (int i = 1600; i < 3000; i++) {
                dot += in[i] * (double) out[i + lag];
                e1 += in[i] * (double) in[i];
                e2 += out[i + lag] * (double) out[i + lag];
            }
            best = Math.max(best, dot / Math.sqrt(e1 * e2));
        }
        assertEquals(1.0, best, 0.05);
    }
}
