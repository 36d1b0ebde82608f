/*
 * Feeds 16-bit samples one at a time through a finite impulse response filter, multiplying a
 * circular history of recent inputs by a fixed coefficient table and summing. Only a 16000 rate
 * selects coefficients; for any other rate Apply returns 0. Each instance keeps its own history,
 * so it must receive one stream's samples in order.
 */
package com.evvevo.partnerlibrary;

public class Filter {

    double filter_taps[] = null;
    final int FILTER_48K_8K_TAP_NUM = 86;
    static final int FILTER_16K_8K_TAP_NUM = 29;
    /**
     * The 29 coefficients are symmetric around the centre entry.
     */
    static double filter_taps_16k_8k[] = {

            -0.02315583034690221,
            -0.04527316465340506,
            -0.0347924894371751,
            0.01267480770055798,
            0.04465317679620708,
            0.018100152603243068,
            -0.026458376247033216,
            -0.012110707822676958,
            0.04953441695312151,
            0.053243464621331345,
            -0.0366256908319781,
            -0.08563817814759742,
            0.056254113291863875,
            0.3222709488924645,
            0.45902043622629,
            0.3222709488924645,
            0.056254113291863875,
            -0.08563817814759742,
            -0.0366256908319781,
            0.053243464621331345,
            0.04953441695312151,
            -0.012110707822676958,
            -0.026458376247033216,
            0.018100152603243068,
            0.04465317679620708,
            0.01267480770055798,
            -0.0347924894371751,
            -0.04527316465340506,
            -0.02315583034690221
    };

    double history[];
    int tap_num;
    int last_index;

    Filter(int sampleRate) {
        if (sampleRate == 16000) {
            filter_taps = filter_taps_16k_8k;
            history = new double[FILTER_16K_8K_TAP_NUM];
            tap_num = FILTER_16K_8K_TAP_NUM;
        }
        last_index = 0;
    }

    short Apply(short sample) {
        if (filter_taps == null)
            return 0;

        double acc = 0;
        // The new sample overwrites the oldest slot, and then the write index wraps.
        history[last_index++] = sample;
        if (last_index == tap_num) {
            last_index = 0;
        }
        int index = last_index; // Walk backwards from the newest sample.
        // Example with 29 taps: if the sample was written to slot 0, last_index is 1, so tap 0
        // pairs with slot 0 and tap 1 with slot 28.
        for (int i = 0; i < tap_num; i++) {
            if (index != 0) {
                index--;
            } else {
                index = tap_num - 1;
            }
            acc += (history[index] * filter_taps[i]);
        }
        // The cast drops the fractional part.
        return (short) acc;

    }
}
