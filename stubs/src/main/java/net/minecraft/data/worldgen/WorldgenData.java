// Stand-in for Minecraft's worldgen data: the dynamic registries of a world and its overworld generator.
package net.minecraft.data.worldgen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * A lake known by its own placed feature id, dirt ore known only by its configured feature, a sand
 * disk known by neither, and one structure.
 */
public final class WorldgenData {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();
    private final RegistryAccess access = new RegistryAccess(registries);
    private final ChunkGenerator overworld;

    public WorldgenData() {
        // Only the keys of these two are read, through the holders that carry them.
        Registry<ConfiguredFeature<?, ?>> configured = new Registry<>(Registries.CONFIGURED_FEATURE);
        // These two registries stay out of access(), so registryOrThrow on their keys throws here,
        // while a Minecraft world's registry access holds both configured feature and noise
        // settings registries.
        Registry<NoiseGeneratorSettings> noise = new Registry<>(Registries.NOISE_SETTINGS);
        Registry<PlacedFeature> placed = registry(Registries.PLACED_FEATURE);
        Registry<Structure> structures = registry(Registries.STRUCTURE);

        Registry.register(structures, "igloo", new Structure(4));
        ConfiguredFeature<?, ?> lake = Registry.register(configured, "lake_water",
                new ConfiguredFeature<BlockState, Feature<BlockState>>(Feature.LAKE, Blocks.WATER.defaultBlockState()));
        ConfiguredFeature<?, ?> ore = Registry.register(configured, "ore_dirt",
                new ConfiguredFeature<BlockState, Feature<BlockState>>(Feature.ORE, Blocks.DIRT.defaultBlockState()));
        ConfiguredFeature<?, ?> disk = new ConfiguredFeature<BlockState, Feature<BlockState>>(Feature.DISK, Blocks.SAND.defaultBlockState());
        PlacedFeature lakePlaced = Registry.register(placed, "lake_water", new PlacedFeature(configured.wrap(lake), 4, false));
        Biome plains = new Biome(List.of(
                placed.wrap(lakePlaced),
                Holder.direct(new PlacedFeature(configured.wrap(ore), 1, true)),
                Holder.direct(new PlacedFeature(Holder.direct(disk), 2, false))));
        NoiseGeneratorSettings settings = Registry.register(noise, "overworld", new NoiseGeneratorSettings(68));
        overworld = new NoiseBasedChunkGenerator(new BiomeSource(Holder.direct(plains)), noise.wrap(settings));
    }

    private <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        Registry<T> r = new Registry<>(key);
        registries.put(key, r);
        return r;
    }

    public RegistryAccess access() {
        return access;
    }

    public ChunkGenerator overworldGenerator() {
        return overworld;
    }
}
