// Stand-in for Minecraft's ChunkStep: the task that brings a chunk to a status.
package net.minecraft.world.level.chunk.status;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public record ChunkStep(Task task) {
    @FunctionalInterface
    public interface Task {
        CompletableFuture<ChunkAccess> doWork(WorldGenContext ctx, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk);
    }

    /** The generation steps, from structure starts to full. */
    public static final List<ChunkStep> GENERATION = List.of(
            new ChunkStep(ChunkStatusTasks::generateStructureStarts),
            new ChunkStep(ChunkStatusTasks::generateStructureReferences),
            new ChunkStep(ChunkStatusTasks::generateBiomes),
            new ChunkStep(ChunkStatusTasks::generateNoise),
            new ChunkStep(ChunkStatusTasks::generateSurface),
            new ChunkStep(ChunkStatusTasks::generateCarvers),
            new ChunkStep(ChunkStatusTasks::generateFeatures),
            new ChunkStep(ChunkStatusTasks::initializeLight),
            new ChunkStep(ChunkStatusTasks::light),
            new ChunkStep(ChunkStatusTasks::generateSpawn),
            new ChunkStep(ChunkStatusTasks::full));

    /** The step that loads a stored chunk again. */
    public static final ChunkStep LOAD = new ChunkStep(ChunkStatusTasks::loadStructureStarts);

    /**
     * A null cache is passed to the task here, whereas Minecraft's apply takes the cache of
     * neighbouring chunk holders as an argument.
     */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext ctx, ChunkAccess chunk) {
        return task.doWork(ctx, this, null, chunk);
    }
}
