/*
 * Mixin accessor interface: casting a ServerChunkCache to it lets other code call the private
 * getChunkFutureMainThread with chunk coordinates, a target status and whether a missing chunk may
 * be created.
 */
package dev.torlatra.vbench.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private {@code ServerChunkCache.getChunkFutureMainThread}.
 */
@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheInvoker {
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<ChunkResult<ChunkAccess>> vbench$getChunkFutureMainThread(
            int cx, int cz, ChunkStatus status, boolean createIfMissing);
}
