// Stand-in for Minecraft's ChunkStatus: the status that the mod asks chunks for.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
