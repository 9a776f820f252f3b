/*
 * Estimates how many steps along a path are blocked by testing at most 24 evenly spaced inner
 * steps and scaling the count up, with a cap of 16.
 */
package com.pelbelor.mobilenetworks;

import java.util.function.IntPredicate;

final class SignalSampling {
    static final int MAX_SAMPLES = 24;

    static int obstructions(int steps, IntPredicate blockedAtStep) {
        int possible = Math.max(0, steps - 1), count = Math.min(MAX_SAMPLES, possible), blocked = 0;
        for (int sample = 0; sample < count; sample++) {
            // Takes the midpoint of equal slices: with steps 10, each of steps 1 to 9 is tested
            // once.
            int step = 1 + (int) ((sample + 0.5) * possible / count);
            if (blockedAtStep.test(step)) {
                blocked++;
            }
            if ((double) blocked * possible / count >= 16.0) {
                return 16;
            }
        }
        return count == 0 ? 0 : Math.min(16, (int) Math.round((double) blocked * possible / count));
    }
}
