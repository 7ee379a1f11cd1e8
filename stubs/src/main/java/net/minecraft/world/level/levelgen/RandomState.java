// Stand-in for Minecraft's RandomState: the noise of a level; here a plain terrain height.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final NoiseGeneratorSettings settings;

    private RandomState(NoiseGeneratorSettings settings) {
        this.settings = settings;
    }

    public static RandomState create(NoiseGeneratorSettings settings) {
        return new RandomState(settings);
    }

    /** Terrain height at a block column: the same everywhere. */
    public int height(int x, int z) {
        return settings.baseHeight();
    }
}
