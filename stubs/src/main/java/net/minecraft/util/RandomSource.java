// Stand-in for Minecraft's RandomSource: a seeded random.
package net.minecraft.util;

import java.util.SplittableRandom;

public final class RandomSource {
    private final SplittableRandom random;

    private RandomSource(long seed) {
        // This uses SplittableRandom, so a seed gives different numbers than Minecraft's seeded
        // random.
        this.random = new SplittableRandom(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public static RandomSource create() {
        return new RandomSource(System.nanoTime());
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
