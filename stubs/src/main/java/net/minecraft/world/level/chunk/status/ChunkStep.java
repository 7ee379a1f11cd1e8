// Stand-in for Minecraft's ChunkStep: the task that brings a chunk to a status.
package net.minecraft.world.level.chunk.status;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public record ChunkStep(ChunkStatus targetStatus, Task task) {
    @FunctionalInterface
    public interface Task {
        CompletableFuture<ChunkAccess> doWork(WorldGenContext ctx, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }

    /** The generation steps, from structure starts to full. */
    public static final List<ChunkStep> GENERATION = List.of(
            new ChunkStep(ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts),
            new ChunkStep(ChunkStatus.STRUCTURE_REFERENCES, ChunkStatusTasks::generateStructureReferences),
            new ChunkStep(ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes),
            new ChunkStep(ChunkStatus.NOISE, ChunkStatusTasks::generateNoise),
            new ChunkStep(ChunkStatus.SURFACE, ChunkStatusTasks::generateSurface),
            new ChunkStep(ChunkStatus.CARVERS, ChunkStatusTasks::generateCarvers),
            new ChunkStep(ChunkStatus.FEATURES, ChunkStatusTasks::generateFeatures),
            new ChunkStep(ChunkStatus.INITIALIZE_LIGHT, ChunkStatusTasks::initializeLight),
            new ChunkStep(ChunkStatus.LIGHT, ChunkStatusTasks::light),
            new ChunkStep(ChunkStatus.SPAWN, ChunkStatusTasks::generateSpawn),
            new ChunkStep(ChunkStatus.FULL, ChunkStatusTasks::full));

    /** The step that loads a stored chunk again. */
    public static final ChunkStep LOAD = new ChunkStep(ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::loadStructureStarts);

    public CompletableFuture<ChunkAccess> apply(WorldGenContext ctx, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return task.doWork(ctx, this, cache, chunk).thenApply(c -> {
            if (!c.getPersistedStatus().isOrAfter(targetStatus)) c.setPersistedStatus(targetStatus);
            return c;
        });
    }
}
