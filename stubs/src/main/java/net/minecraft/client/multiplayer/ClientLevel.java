// Stand-in for Minecraft's ClientLevel: the client's copy of the entities and block entities near its player.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ChunkCache chunkSource = new ChunkCache();

    /** The client's chunks: only those the server has sent. */
    public class ChunkCache {
        private final Map<Long, LevelChunk> chunks = new HashMap<>();

        public LevelChunk getChunk(int x, int z, boolean load) {
            LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
            // With load set, a missing chunk is created and kept; Minecraft's client cache returns
            // an empty chunk.
            if (chunk == null && load) {
                chunk = new LevelChunk(ClientLevel.this, new ChunkPos(x, z));
                chunks.put(ChunkPos.asLong(x, z), chunk);
            }
            return chunk;
        }

        public Iterable<LevelChunk> all() {
            return List.copyOf(chunks.values());
        }
    }

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess access) {
        super(dimension, access, true);
    }

    public ChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, true);
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    public void addEntity(Entity entity) {
        super.addEntity(entity);
    }

    public void tickNonPassenger(Entity entity) {
        entity.tickCount++;
        // Riders are not ticked, unlike Minecraft, which ticks them after their vehicle.
        entity.tick();
    }
}
