// Stand-in for Minecraft's BiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biome;
    }
}
