// Stand-in for Minecraft's ProtoChunk: a chunk while it is generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos) {
        super(pos);
    }
}
