// Stand-in for Minecraft's Structure: a small snow hut with a furnace, placed on a chunk grid.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    private static final int SIZE = 5;
    /** Starts only in chunks whose coordinates are both multiples of this. */
    private final int spacing;

    public Structure(int spacing) {
        this.spacing = spacing;
    }

    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager manager, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        // The seed, references and validBiome arguments are ignored here; Minecraft's generate
        // tests the biome at the start with validBiome and returns the invalid start when it
        // fails.
        if (Math.floorMod(chunkPos.x, spacing) != 0 || Math.floorMod(chunkPos.z, spacing) != 0) return StructureStart.INVALID_START;
        int x = chunkPos.getMinBlockX() + 4, z = chunkPos.getMinBlockZ() + 4;
        int y = generator.getBaseHeight(x, z, randomState);
        return new StructureStart(this, new BoundingBox(x, y, z, x + SIZE - 1, y + SIZE - 1, z + SIZE - 1));
    }

    /** Snow walls round an air room holding a furnace beside sand and water, a hopper and a chest. */
    void place(WorldGenLevel level, BoundingBox box, BoundingBox chunkBox) {
        for (int dx = 0; dx < SIZE; dx++)
            for (int dy = 0; dy < SIZE; dy++)
                for (int dz = 0; dz < SIZE; dz++) {
                    boolean wall = dx == 0 || dx == SIZE - 1 || dy == 0 || dy == SIZE - 1 || dz == 0 || dz == SIZE - 1;
                    set(level, box, chunkBox, dx, dy, dz, wall ? Blocks.SNOW_BLOCK : Blocks.AIR);
                }
        set(level, box, chunkBox, 1, 1, 1, Blocks.FURNACE);
        set(level, box, chunkBox, 2, 1, 1, Blocks.SAND);
        set(level, box, chunkBox, 1, 1, 2, Blocks.WATER);
        set(level, box, chunkBox, 3, 1, 1, Blocks.HOPPER);
        set(level, box, chunkBox, 3, 1, 3, Blocks.CHEST);
    }

    private static void set(WorldGenLevel level, BoundingBox box, BoundingBox chunkBox, int dx, int dy, int dz, Block block) {
        BlockPos p = new BlockPos(box.minX() + dx, box.minY() + dy, box.minZ() + dz);
        BlockState state = block.defaultBlockState();
        if (chunkBox.isInside(p)) level.setBlock(p, state, Block.UPDATE_CLIENTS);
    }
}
