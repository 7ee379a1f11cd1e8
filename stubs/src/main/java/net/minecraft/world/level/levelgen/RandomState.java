// Stand-in for Minecraft's RandomState: the seeded noise of a level.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class RandomState {
    private final NoiseGeneratorSettings settings;
    private final double[] phase = new double[4];
    private final long seed;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.settings = settings;
        this.seed = seed;
        RandomSource r = RandomSource.create(seed);
        for (int i = 0; i < phase.length; i++) phase[i] = r.nextDouble() * Math.PI * 2;
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    /** Terrain height at a block column: a sum of seeded waves. */
    public int height(int x, int z) {
        double n = Math.sin(x / 23.0 + phase[0]) + Math.cos(z / 19.0 + phase[1])
                + 0.5 * Math.sin((x + z) / 11.0 + phase[2]) + 0.25 * Math.cos((x - z) / 5.0 + phase[3]);
        return settings.baseHeight() + (int) Math.round(n * settings.relief() / 2.75);
    }

    /** A random of its own for one chunk and purpose. */
    public RandomSource chunkRandom(int chunkX, int chunkZ, long salt) {
        return RandomSource.create(seed ^ (chunkX * 341873128712L + chunkZ * 132897987541L) ^ salt);
    }
}
