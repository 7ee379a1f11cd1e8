// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain heights from seeded noise.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int CELL_WIDTH = 4;
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public int getBaseHeight(int x, int z, RandomState random) {
        return random.height(x, z);
    }

    @Override
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
        doCreateBiomes(blender, random, structures, chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    private void doCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        // One biome covers the whole chunk here, whereas Minecraft stores a biome for each 4 by 4
        // by 4 cell.
        chunk.setBiome(biomeSource.getNoiseBiome(chunk.getPos().getMinBlockX(), 0, chunk.getPos().getMinBlockZ()));
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        int minCellX = chunk.getPos().getMinBlockX() / CELL_WIDTH, minCellZ = chunk.getPos().getMinBlockZ() / CELL_WIDTH;
        // Heights are set at once, one value per column taken from RandomState; Minecraft samples
        // noise asynchronously and writes block states into the chunk's sections.
        return CompletableFuture.completedFuture(doFill(blender, structures, random, chunk, minCellX, minCellZ));
    }

    private ChunkAccess doFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk, int minCellX, int minCellZ) {
        short[] heights = new short[256];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = (short) random.height(minCellX * CELL_WIDTH + (i & 15), minCellZ * CELL_WIDTH + (i >> 4));
        }
        chunk.setHeights(heights);
        return chunk;
    }
}
