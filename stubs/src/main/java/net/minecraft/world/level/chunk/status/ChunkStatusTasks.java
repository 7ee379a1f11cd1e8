// Stand-in for Minecraft's ChunkStatusTasks: one method per generation stage.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }

    private static RandomState random(WorldGenContext ctx) {
        return ctx.level().getChunkSource().randomState();
    }

    private static StructureManager structures(WorldGenContext ctx) {
        return ctx.level().structureManager();
    }

    /**
     * Structure starts are always created here; Minecraft skips this step when the world's options
     * turn structure generation off.
     */
    static CompletableFuture<ChunkAccess> generateStructureStarts(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerLevel level = ctx.level();
        ctx.generator().createStructures(level.registryAccess(), random(ctx), chunk, ctx.structureManager(), level.getSeed());
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> loadStructureStarts(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // A stored chunk keeps its starts.
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateStructureReferences(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ctx.generator().createReferences(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateBiomes(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return ctx.generator().createBiomes(random(ctx), Blender.empty(), structures(ctx), chunk);
    }

    static CompletableFuture<ChunkAccess> generateNoise(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return ctx.generator().fillFromNoise(Blender.empty(), random(ctx), structures(ctx), chunk);
    }

    static CompletableFuture<ChunkAccess> generateSurface(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ctx.generator().buildSurface(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateCarvers(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ctx.generator().applyCarvers(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // The region is built from the level and this chunk alone, and the cache argument is
        // ignored; Minecraft builds the region from the neighbouring holders in the cache.
        ctx.generator().applyBiomeDecoration(new WorldGenRegion(ctx.level(), chunk), chunk, structures(ctx));
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * No light is computed in either light step here; Minecraft hands the chunk to the light
     * engine in both steps.
     */
    static CompletableFuture<ChunkAccess> initializeLight(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> light(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    static CompletableFuture<ChunkAccess> generateSpawn(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        // This runs for every chunk here; Minecraft skips chunks that are being upgraded.
        ctx.generator().spawnOriginalMobs(new WorldGenRegion(ctx.level(), chunk));
        return CompletableFuture.completedFuture(chunk);
    }

    /** On the main thread: the generated chunk becomes a level chunk, with its entities. */
    static CompletableFuture<ChunkAccess> full(WorldGenContext ctx, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        LevelChunk full = chunk instanceof LevelChunk lc ? lc : new LevelChunk(ctx.level(), chunk);
        ctx.level().addWorldGenChunkEntities(full);
        return CompletableFuture.completedFuture(full);
    }
}
