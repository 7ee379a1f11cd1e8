// Stand-in for Minecraft's BoundingBox: a box of block positions, both corners included.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Corners are kept exactly as given here, while Minecraft's constructor reorders or rejects
 * corners given the wrong way round.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public static BoundingBox of(ChunkPos chunk, int minY, int maxY) {
        return new BoundingBox(chunk.getMinBlockX(), minY, chunk.getMinBlockZ(), chunk.getMinBlockX() + 15, maxY, chunk.getMinBlockZ() + 15);
    }

    public boolean isInside(BlockPos p) {
        return p.getX() >= minX && p.getX() <= maxX && p.getY() >= minY && p.getY() <= maxY && p.getZ() >= minZ && p.getZ() <= maxZ;
    }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY;
    }
}
