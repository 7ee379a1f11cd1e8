// Stand-in for Minecraft's ChunkGenerator: the work of each generation stage.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Every structure is offered every biome here, since the predicate passed to generate yields true;
 * Minecraft checks placement and biomes before a start is made. All phases fill their chunk at
 * once and hand it back as a completed future. Carving does nothing, and surfacing only sets the
 * chunk's surfaced flag; in Minecraft both are abstract and each generator supplies its own work.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public abstract int getBaseHeight(int x, int z, RandomState random);

    public abstract CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk);

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    /** Asks every registered structure whether it starts in this chunk. */
    public void createStructures(RegistryAccess access, RandomState random, ChunkAccess chunk, StructureTemplateManager templates, long seed) {
        for (Map.Entry<?, Structure> e : access.registryOrThrow(Registries.STRUCTURE).entrySet()) {
            StructureStart start = e.getValue().generate(access, this, biomeSource, random, templates, seed,
                    chunk.getPos(), 0, chunk, biome -> true);
            if (start.isValid()) chunk.setStartForStructure(e.getValue(), start);
        }
    }

    /** The stand-in's structures fit in their start chunk, so no other chunk refers to them. */
    public void createReferences(ChunkAccess chunk) {
    }

    public void buildSurface(ChunkAccess chunk) {
        chunk.setSurfaced();
    }

    public void applyCarvers(ChunkAccess chunk) {
    }

    /** Places the structures that start here, then the biome's features. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong());
        BoundingBox chunkBox = BoundingBox.of(pos, chunk.getMinBuildHeight(), chunk.getMaxBuildHeight() - 1);
        for (StructureStart start : chunk.getAllStarts().values()) {
            start.placeInChunk(level, structures, this, random, chunkBox, pos);
        }
        BlockPos origin = new BlockPos(pos.getMinBlockX(), chunk.getMinBuildHeight(), pos.getMinBlockZ());
        for (Holder<PlacedFeature> feature : chunk.getBiome().value().features()) {
            feature.value().placeWithContext(new PlacementContext(level, this), random, origin);
        }
    }

    /** A sheep in one chunk out of three; a zombie riding a chicken in one out of six. */
    public void spawnOriginalMobs(WorldGenRegion region) {
        ChunkPos pos = region.getCenter();
        RandomSource random = RandomSource.create(region.getSeed() ^ pos.toLong() ^ 0x5EEDL);
        // Fixed odds and fixed mob types here, unlike Minecraft, whose noise-based generator
        // spawns each biome's own creature mobs.
        if (random.nextInt(3) == 0) spawn(region, EntityType.SHEEP, pos, random);
        if (random.nextInt(6) == 0) {
            Entity chicken = spawn(region, EntityType.CHICKEN, pos, random);
            Entity zombie = spawn(region, EntityType.ZOMBIE, pos, random);
            zombie.startRiding(chicken);
        }
    }

    private static Entity spawn(WorldGenRegion region, EntityType<?> type, ChunkPos pos, RandomSource random) {
        Entity e = type.create(region.getLevel());
        int x = pos.getMinBlockX() + random.nextInt(16), z = pos.getMinBlockZ() + random.nextInt(16);
        e.moveTo(x + 0.5, region.getHeight(x, z) + 1, z + 0.5, 0, 0);
        region.addFreshEntity(e);
        return e;
    }
}
