package com.evvevo.app.iPCS;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's speaker: Robolectric's AudioTrack shadow, plus the 16-bit writes it leaves out.
 * Before play() the track takes up to 60 ms of samples as a real buffer does; after it, writes
 * keep real time at 16 kHz and what is played is kept for the tests.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    public static final List<short[]> played = new ArrayList<>();

    @RealObject
    AudioTrack track;
    int buffered;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            int room = Math.min(size, 960 - buffered);
            buffered += room;
            return room;
        }
        synchronized (played) {
            played.add(Arrays.copyOfRange(data, offset, offset + size));
        }
        try {
            Thread.sleep(size / 16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** The samples played since the last call, in order. */
    public static short[] take() {
        synchronized (played) {
            int n = 0;
            for (short[] a : played) {
                n += a.length;
            }
            short[] all = new short[n];
            n = 0;
            for (short[] a : played) {
                System.arraycopy(a, 0, all, n, a.length);
                n += a.length;
            }
            played.clear();
            return all;
        }
    }
}
