// Stand-in for Minecraft's StructureStart: where one structure stands.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Places the whole structure in one call, ignoring generator and random, where Minecraft places
 * each piece that meets the chunk.
 */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, null);

    private final Structure structure;
    private final BoundingBox box;

    public StructureStart(Structure structure, BoundingBox box) {
        this.structure = structure;
        this.box = box;
    }

    public boolean isValid() {
        return structure != null;
    }

    public Structure getStructure() {
        return structure;
    }

    /** Places the part of the structure that lies in one chunk. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        if (isValid() && box.intersects(chunkBox)) structure.place(level, box, chunkBox);
    }
}
