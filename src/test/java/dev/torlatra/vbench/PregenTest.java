/*
 * Runs vbench pregen on one shared server and checks its summary and the worldgen tables of the
 * run. A structure registered before the tests throws at chunk 200,200 and blocks on RELEASE at
 * 300,300. These let one test see a failed chunk free its slot and a held chunk stall the run.
 * pregen issues the command, ticks until the runner is idle (up to 3000 ticks) and returns the
 * summary's "pregen" object.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pregen through the stand-in's chunk pipeline, and the pregen rules. */
class PregenTest {
    static TestServer host;
    /**
     * Count 1, counted down once in a finally block, so the blocked generation thread is always
     * let go.
     */
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start("PregenTest", false);
        // A faulty structure of the test's own: it fails the chunk at 200, 200 and holds the one at 300, 300.
        Registry.register(host.server.registryAccess().registryOrThrow(Registries.STRUCTURE), "test:faulty", new Structure(1) {
            @Override
            public StructureStart generate(RegistryAccess access, ChunkGenerator generator, BiomeSource biomes, RandomState random,
                    StructureTemplateManager manager, long seed, ChunkPos pos, int references, LevelHeightAccessor height,
                    Predicate<Holder<Biome>> validBiome) {
                // Fails this chunk alone, and the run counts it as failed.
                if (pos.x == 200 && pos.z == 200) throw new IllegalStateException("faulty chunk");
                if (pos.x == 300 && pos.z == 300) {
                    try {
                        // Holds the generating thread until the test counts down.
                        RELEASE.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                // Never yields a structure, so the faulty entry adds no placement anywhere.
                return StructureStart.INVALID_START;
            }
        });
    }

    static JsonObject pregen(String args, String label) throws Exception {
        host.command("vbench pregen " + args);
        host.ticksUntilIdle(3000);
        return host.summary(label).getAsJsonObject("pregen");
    }

    @Test
    void pregenGeneratesTheSquareOnceAndNamesEveryRow() throws Exception {
        // A radius of 0 is rejected by the command's integer argument.
        assertTrue(host.command("vbench pregen 0").get(0).startsWith("Integer must not be less than 1, found 0"));
        JsonObject p = pregen("2 4 100 100", "pregen_overworld_r2");
        // Radius 2 gives a 5 × 5 square, 25 chunks.
        assertEquals(25, p.get("chunks").getAsInt());
        assertEquals(0, p.get("failed").getAsInt());
        assertTrue(p.get("chunks_per_s").getAsDouble() > 0);
        Path run = host.runDir("pregen_overworld_r2");
        // The features stage row counts 25 runs, one per chunk of the square.
        assertTrue(Files.readAllLines(run.resolve("worldgen_stage.csv")).stream()
                .anyMatch(l -> l.startsWith("features|minecraft:overworld,,25,")), "each chunk of the square featured once");
        List<String> noise = Files.readAllLines(run.resolve("worldgen_noise.csv"));
        assertTrue(noise.stream().anyMatch(l -> l.startsWith("noise_fill|minecraft:overworld,,25,")), noise.toString());
        assertTrue(noise.stream().anyMatch(l -> l.startsWith("biomes|minecraft:overworld,,25,")), noise.toString());
        String features = Files.readString(run.resolve("feature.csv"));
        // Prefixed names keep the plain namespace column, each with a count of 25.
        for (String name : List.of("minecraft:lake_water,minecraft,25,", "configured/minecraft:ore_dirt,minecraft,25,", "inline/minecraft:disk,minecraft,25,")) {
            assertTrue(features.contains(name), features);
        }
        assertTrue(Files.readString(run.resolve("structure_start.csv")).contains("minecraft:igloo,minecraft,25,"));
        // The igloo start is counted in 25 chunks but placed in only 1.
        assertTrue(Files.readString(run.resolve("structure_place.csv")).contains("minecraft:igloo,minecraft,1,"));
        assertTrue(host.summary("pregen_overworld_r2").get("chunks_decorated").getAsInt() == 25);
    }

    @Test
    void failedChunkFreesItsSlotAndStallEndsTheRun() throws Exception {
        // Radius 1 around 200,200 is 3 × 3 = 9 chunks. The centre fails, yet the run finishes
        // without stalling.
        JsonObject failed = pregen("1 1 200 200", "pregen_overworld_r1");
        assertEquals(9, failed.get("chunks").getAsInt());
        assertEquals(1, failed.get("failed").getAsInt());
        assertFalse(failed.get("stalled").getAsBoolean());
        try {
            // The centre chunk at 300,300 never completes, so the run ends as stalled with 0
            // chunks counted.
            JsonObject stalled = pregen("1 1 300 300", "pregen_overworld_r1");
            assertTrue(stalled.get("stalled").getAsBoolean());
            assertEquals(0, stalled.get("chunks").getAsInt());
        } finally {
            // Releases the held thread even if an assertion above fails.
            RELEASE.countDown();
        }
        // The held chunk completes after the run; with its ticket released it unloads at the next tick.
        host.server.overworld().getChunkSource().getChunk(300, 300, true);
        host.ticks(1);
        // The false flag only looks and does not load, so null shows the chunk unloaded once no
        // pregen ticket held it.
        assertNull(host.server.overworld().getChunkSource().getChunk(300, 300, false), "no pregen ticket left");
    }
}
