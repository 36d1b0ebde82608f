package com.evvevo.partnerlibrary;

/**
 * Automatic gain control for 16-bit PCM frames. The gain is kept in 16.16 fixed point, so 65536
 * means unity.
 */
public class AGC {

    boolean agc_enable;
    int agc_ipeak;
    int agc_max_gain;
    int agc_igain;
    int agc_counter;
    int agc_gain_ramp;
    int agc_silence_level;
    int agc_silence_counter;
    int agc_overflow_counter;
    int history_depth;
    int max_sample[];
    int idx;

    public AGC(boolean enable, int peak, int max_gain) {
        // The default ramp 62259 is about 0.95 in 16.16 (62259 / 65536).
        Init(enable, peak, max_gain, 62259);
    }

    public AGC(boolean enable, int peak, int max_gain, int ramp) {
        Init(enable, peak, max_gain, ramp);
    }

    public void Init(boolean enable, int peak, int max_gain, int ramp) {
        agc_enable = enable;
        // agc_ipeak * 62259 is computed in int, so peak must stay at or below 34492 to avoid
        // overflow.
        agc_ipeak = peak;
        // Converts the whole-number limit to 16.16. For example, 4 becomes 262144.
        agc_max_gain = 65536 * max_gain;
        agc_counter = 0;
        agc_igain = 65536;
        agc_silence_counter = 0;
        agc_overflow_counter = 0;
        agc_gain_ramp = ramp;
        agc_silence_level = 800;
        history_depth = 128;
        max_sample = new int[history_depth];
        idx = 0;
    }

    /**
     * sample_count must not exceed samples.length.
     */
    public void Apply(short samples[], int sample_count) {
        if (agc_enable) {

            int max_gain = agc_max_gain;

            int i, sample, max, num, avg;
            int total_hist;
            int min_loud;

            // Work out peak sample value for floating AGC DR functionality
            // Starting at 1 rather than 0 means the later divisions by max never divide by zero on
            // an all-zero frame.
            max = 1;
            for (i = 0; i < sample_count; i++) {
                if (samples[i] >= 0) {
                    sample = samples[i];
                } else {
                    sample = -samples[i];
                }
                if (sample > max)
                    max = sample;
            }

            // Update max sample array
            max_sample[idx] = max;
            // This is a circular history of the last 128 frame peaks. Slots never written stay 0
            // and are skipped when evaluated.
            idx = (idx + 1) % history_depth;

            agc_counter += sample_count; // accumulate the number of samples processed

            // Saturation test, if we are about to clip then reduce gain.
            if ((((long) max * agc_igain) >> 16) > 32000) {
                // Set the gain: New gain = max valid signal value divided by the
                // peak sample value.
                agc_igain = agc_ipeak * 62259 / max;

                // Reset the counter to start processing again
                agc_silence_counter = 0;
                agc_overflow_counter++;
            }

            // Is this pkt louder than target? If so reduce gain.
            else if ((((long) max * agc_igain) >> 16) > agc_ipeak) {
                // Moves a quarter of the way to the target. For example, with ipeak 16000 and max
                // 20000 the target is 16000 * 62259 / 20000 = 49807.
                agc_igain += (agc_ipeak * 62259 / max - agc_igain) / 4;

                // Reset the counter to start processing again
                agc_silence_counter = 0;
            }

            // Have we got at least 1600 samples to evaluate?
            else if (agc_counter >= 1600) {

                // Split the peak history into silent and loud entries.

                max_gain = 32767;
                // max_gain is reused here as the smallest loud peak, and max as the largest silent
                // peak.
                min_loud = 0;
                num = 0;
                avg = 0;
                total_hist = 0;
                max = 0;

                for (i = 0; i < history_depth; i++) {
                    // A zero entry is an unfilled slot. A peak of 800 or below counts as silent;
                    // anything above counts as loud.
                    if (max_sample[i] > 0) {
                        if (max_sample[i] <= agc_silence_level) {
                            num++;
                            avg += max_sample[i];
                            if (max_sample[i] > max)
                                max = max_sample[i];
                        } else {
                            total_hist++;
                            min_loud += max_sample[i];
                            if (max_sample[i] < max_gain)
                                max_gain = max_sample[i];
                        }
                    }
                }
                if (num > 0)
                    avg /= num;
                if (total_hist > 0)
                    min_loud /= total_hist;

                // Treated as silence only when at least 127 of the 128 slots are silent.
                if (num > history_depth - 2) { // Adjusted detection to leave pkt for a/g processing

                    // Mostly silence: decay the gain down to the lower limit.
                    if (agc_igain > 32768) // lower limit
                    {
                        // Each silent evaluation multiplies the gain by about 0.95. Decay stops
                        // once the gain is at or below 32768 (0.5).
                        agc_igain = (int) (((long) agc_igain * 62259) >> 16);
                    }

                    // Count consecutive silent evaluations.
                    agc_silence_counter++;
                } else {
                    // Loud entries are all above 800, so min_loud is non-zero here and the
                    // division is defined.
                    if (total_hist > 0) {
                        // Target gain from the average peak of the loud entries.
                        max_gain = agc_ipeak * 62259 / min_loud;

                        // Now migrate agc_igain towards max_gain
                        if (agc_silence_counter > 30) {
                            // After more than 30 silent evaluations the gain converges at 1/4 per
                            // step instead of 1/16.
                            agc_igain += (max_gain - agc_igain) / 4;
                        } else
                            agc_igain += (max_gain - agc_igain) / 16;

                        agc_silence_counter = 0;
                    }
                }

                // Reset the counter to start processing again
                agc_counter = 0;
            }

            // Clamp the gain to the allowed range
            if (agc_igain > agc_max_gain)
                agc_igain = agc_max_gain;
            else if (agc_igain == 0)
                agc_igain = 1;

            // Now we must apply the gain to the data.
            for (i = 0; i < sample_count; i++) {
                // Apply 16.16 gain and return the significant part
                samples[i] = (short) ((samples[i] * agc_igain) >> 16);
            }
        }
    }
}
