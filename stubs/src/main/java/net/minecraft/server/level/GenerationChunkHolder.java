// Stand-in for Minecraft's GenerationChunkHolder: a chunk position and its chunk while it is made.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class GenerationChunkHolder {
    private final ChunkPos pos;
    private volatile ChunkAccess chunk;

    public GenerationChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    public void replace(ChunkAccess chunk) {
        this.chunk = chunk;
    }
}
