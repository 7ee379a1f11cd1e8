/*
 * Times each chunk-generation stage of ChunkStatusTasks while Probe.ON is set. Every wrapped stage
 * has the same signature, so each wrapper only supplies a stage label and forwards to vbench$time.
 * That method calls the original, measures until it returns, and records the time under
 * Probe.STAGE with a key joining the label and the dimension. Stages that return a future whose
 * work finishes later are measured only up to the moment the future is returned.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-stage attribution for worldgen. Each stage takes a WorldGenContext as its
 * first argument, which carries the ServerLevel, so stages are keyed by
 * dimension too.
 *
 * Only the synchronous part up to the returned future is timed.
 */
@Mixin(ChunkStatusTasks.class)
public abstract class ChunkStatusTasksMixin {

    /**
     * Shared body for all wrappers: phase is the fixed label the caller passes, and the remaining
     * arguments are forwarded unchanged to the original stage.
     */
    @Unique
    private static CompletableFuture<ChunkAccess> vbench$time(String phase, WorldGenContext ctx,
                                                              ChunkStep step, StaticCache2D<GenerationChunkHolder> cache,
                                                              ChunkAccess chunk,
                                                              Operation<CompletableFuture<ChunkAccess>> original) {
        // Counted before the ON check, so CHUNKS_FEATURED grows for every chunk entering the
        // features stage whether or not timing is enabled.
        if ("features".equals(phase)) Probe.CHUNKS_FEATURED.incrementAndGet();
        if (!Probe.ON) return original.call(ctx, step, cache, chunk);
        // The value from Probe.enter is handed back to Probe.exit, which sits in finally so that a
        // stage that throws is still recorded before its exception propagates.
        long t0 = Probe.enter();
        // For example, the noise stage in a level whose dimension location is minecraft:overworld
        // records under "noise_sync|minecraft:overworld", so the same stage in two dimensions
        // lands in separate entries.
        try { return original.call(ctx, step, cache, chunk); }
        finally { Probe.exit(Probe.STAGE, phase + "|" + ctx.level().dimension().location(), t0); }
    }

    /**
     * The label string is the only thing that distinguishes these wrappers; changing one changes
     * the recorded key and splits it from entries recorded under the old label.
     */
    @WrapMethod(method = "generateStructureStarts")
    private static CompletableFuture<ChunkAccess> vbench$structStarts(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("structure_starts", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "loadStructureStarts")
    private static CompletableFuture<ChunkAccess> vbench$structLoad(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("structure_load", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateStructureReferences")
    private static CompletableFuture<ChunkAccess> vbench$structRefs(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("structure_refs", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateBiomes")
    private static CompletableFuture<ChunkAccess> vbench$biomes(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        // Measured only until the future is returned; any work the future runs afterwards falls
        // outside this entry.
        return vbench$time("biomes_sync", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateNoise")
    private static CompletableFuture<ChunkAccess> vbench$noise(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("noise_sync", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateSurface")
    private static CompletableFuture<ChunkAccess> vbench$surface(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("surface", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateCarvers")
    private static CompletableFuture<ChunkAccess> vbench$carvers(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("carvers", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateFeatures")
    private static CompletableFuture<ChunkAccess> vbench$features(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        // "features" here is the label that triggers the CHUNKS_FEATURED count in vbench$time, so
        // renaming it silently stops that counter.
        return vbench$time("features", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "initializeLight")
    private static CompletableFuture<ChunkAccess> vbench$lightInit(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("light_init", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "light")
    private static CompletableFuture<ChunkAccess> vbench$light(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        // light_init and light are recorded under separate labels, so lighting cost is split
        // between the two light stages.
        return vbench$time("light", ctx, step, cache, chunk, op);
    }

    @WrapMethod(method = "generateSpawn")
    private static CompletableFuture<ChunkAccess> vbench$spawn(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("spawn", ctx, step, cache, chunk, op);
    }

    /**
     * Stage names are given to the method attribute without descriptors, so each must resolve to a
     * single method in ChunkStatusTasks.
     */
    @WrapMethod(method = "full")
    private static CompletableFuture<ChunkAccess> vbench$full(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> op) {
        return vbench$time("full", ctx, step, cache, chunk, op);
    }
}
