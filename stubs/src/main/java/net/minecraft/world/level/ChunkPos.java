// Stand-in for Minecraft's ChunkPos: a chunk's column coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Packs chunk coordinates into a long; hashCode here is x XOR z, unlike Minecraft's mixed hash.
 */
public final class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.x == x && p.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toLong());
    }
}
