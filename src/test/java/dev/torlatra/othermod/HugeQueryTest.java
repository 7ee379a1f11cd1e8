/*
 * Runs entity queries over huge boxes through ServerLevel.getEntities from a package outside the
 * game and checks that huge_entity_queries.log reports each calling method once. The test method
 * asks three times with one huge box and once with a smaller box, and typedQuery is called twice,
 * yet the log holds exactly two reports, one naming each method.
 */
package dev.torlatra.othermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torlatra.vbench.TestServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Huge entity queries: code outside the game (this class stands for another mod) querying a huge box. */
class HugeQueryTest {
    @Test
    void hugeQueriesAreReportedOncePerCaller() throws Exception {
        TestServer host = TestServer.start("HugeQueryTest", false);
        ServerLevel level = host.server.overworld();
        // The box spans 120,000 blocks on x, and the three calls share one caller, so together
        // they add a single report.
        for (int i = 0; i < 3; i++) level.getEntities((Entity) null, new AABB(-60_000, 0, 0, 60_000, 10, 10), e -> true);
        typedQuery(level);
        typedQuery(level);
        // A 2000-block box from the same method, which must not add a report of its own.
        level.getEntities((Entity) null, new AABB(-1000, -64, -1000, 1000, 320, 1000), e -> true);
        String log = Files.readString(host.vbench().resolve("huge_entity_queries.log"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of markers: two reports give three pieces.
        assertEquals(2, log.split("huge entity query ", -1).length - 1, log);
        assertTrue(log.contains("first non-vanilla caller: dev.torlatra.othermod.HugeQueryTest#hugeQueriesAreReportedOncePerCaller"), log);
        assertTrue(log.contains("first non-vanilla caller: dev.torlatra.othermod.HugeQueryTest#typedQuery"), log);
    }

    /**
     * A second caller that uses the typed overload with a limit of 10, over a box 100,001 blocks
     * deep on z.
     */
    private static void typedQuery(ServerLevel level) {
        List<Entity> out = new ArrayList<>();
        level.getEntities(EntityTypeTest.forClass(Entity.class), new AABB(0, -64, -1, 10, 320, 100_001), e -> true, out, 10);
    }
}
