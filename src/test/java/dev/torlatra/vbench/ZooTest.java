/*
 * Exercises the zoo scenario on a shared server. Setup registers a block whose block entity throws
 * on every server tick, a mob whose tick throws, a type tagged as boss and 40 plain mob types.
 * Each test runs a zoo command, ticks until the runner is idle, and reads the zoo section of that
 * run's summary.json. The checks cover counts, exclusions, notes, cleanup and chunk release for
 * zoo all, and the camera sweep, non-mob spawns and stray drops for zoo render.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.Tags;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The zoo and its render sweep. The test registers a block entity and a mob whose
 * ticks throw, a boss, and 40 more small mobs so that the pens wrap into a second row.
 */
class ZooTest {
    static TestServer host;
    /**
     * Assigned in setup and read by BadBlock.newBlockEntity, so the block can create entities only
     * after registration has run.
     */
    static BlockEntityType<BlockEntity> badBe;

    /** A block whose block entity throws on every server tick. */
    static final class BadBlock extends Block implements EntityBlock {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return badBe.create(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Client levels get no ticker; on the server every tick throws, and the zoo is
            // expected to note the error and remove the block entity.
            return level.isClientSide ? null : (l, p, s, be) -> {
                throw new IllegalStateException("bad be");
            };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start("ZooTest", false);
        // The block is registered first and then passed to the block entity type it will create.
        badBe = BlockEntityType.register("vbenchtest:bad_be", BlockEntity::new,
                Registry.register(BuiltInRegistries.BLOCK, "vbenchtest:bad_block", new BadBlock()));
        // Its tick always throws; the zoo notes it and discards it, which is why one fewer mob is
        // alive than spawned.
        EntityType.<Mob>register("vbenchtest:bad_mob", (t, l) -> new Mob(t, l) {
            @Override
            public void tick() {
                throw new IllegalStateException("bad mob");
            }
        }, 0.6f, 1.8f, true);
        EntityType.register("vbenchtest:boss", Mob::new, 1f, 1f, true);
        // Tagging it as a boss makes the zoo skip it unless includeBosses is passed.
        Tags.EntityTypes.BOSSES.members().add("vbenchtest:boss");
        // These extra types make the pens wrap into a second row, which the render sweep's lanes
        // and final camera position depend on.
        for (int i = 0; i < 40; i++) EntityType.register("vbenchtest:pen_" + i, Mob::new, 0.5f, 1f, true);
    }

    @Test
    void zooAllHonoursExcludesGuardsTicksAndReleasesChunks() throws Exception {
        Files.createDirectories(host.vbench());
        // One id per line; the blank line and the spaces around sheep check that blank lines are
        // skipped and ids are trimmed, since both ids appear as excluded below.
        Files.writeString(host.vbench().resolve("zoo_exclude.txt"), "minecraft:hopper\n\n minecraft:sheep \n");
        ServerLevel level = host.server.overworld();
        // One tick first, so that the loaded chunk count is taken from a settled server and can be
        // compared after the run.
        host.ticks(1);
        int loadedBefore = level.getChunkSource().getLoadedChunksCount();

        host.command("vbench zoo all 20 false -600 100 -600");
        host.ticksUntilIdle(1000);

        JsonObject zoo = host.summary("zoo_all_overworld").getAsJsonObject("zoo");
        // 5 block entity types but 3 placed: hopper is excluded and piston has no valid block, so
        // 5 - 2 = 3.
        assertEquals(5, zoo.get("block_entity_types").getAsInt());
        assertEquals(3, zoo.get("block_entities_placed").getAsInt());
        // chicken, iron_golem, squid, zombie, bad_mob and the 40; sheep excluded, boss skipped
        assertEquals(45, zoo.get("mob_types").getAsInt());
        assertEquals(45, zoo.get("mobs_spawned").getAsInt());
        // 44 of 45 alive: the bad mob was discarded after its tick threw.
        assertEquals(44, zoo.get("mobs_alive_at_end").getAsInt());
        // Every forced chunk at these negative coordinates was let go and unloaded again.
        assertEquals(loadedBefore, level.getChunkSource().getLoadedChunksCount());
        assertEquals(List.of(
                "be minecraft:hopper: excluded (zoo_exclude.txt)",
                "be minecraft:piston: no valid block",
                "entity minecraft:sheep: excluded (zoo_exclude.txt)",
                "entity vbenchtest:boss: skipped (boss; pass includeBosses)",
                "entity vbenchtest:bad_mob: tick threw java.lang.IllegalStateException: bad mob -> discarded",
                "be vbenchtest:bad_be: tick threw java.lang.IllegalStateException: bad be -> removed"),
                zoo.getAsJsonArray("notes").asList().stream().map(e -> e.getAsString()).toList());
        // The bad block entity's cell (index 4 of a 3-wide grid) is cleared; the chest's is kept.
        BlockPos origin = new BlockPos(-600, 100, -600);
        // Index 4 of a 3-wide grid is column 4 % 3 = 1 and row 4 / 3 = 1, so at 3 blocks per cell
        // its offset is (3, 0, 3).
        assertNull(level.getBlockEntity(origin.offset(3, 0, 3)));
        assertNotNull(level.getBlockEntity(origin));
        assertFalse(level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING));
    }

    @Test
    void zooRenderSweepsTheLanesWithAPlayerCamera() throws Exception {
        ServerLevel level = host.server.overworld();
        ServerPlayer player = new ServerPlayer(level);
        // The sweep moves this player as its camera, so one is placed before the command runs.
        host.server.getPlayerList().placeNewPlayer(new Connection(p -> {}), player);
        host.command("vbench zoo render");
        // An item added inside the zoo area right after the command is refused, so addFreshEntity
        // gives false; it turns up as the single stone stray drop checked below.
        assertFalse(level.addFreshEntity(new ItemEntity(level, 4100, 290, 4100, new ItemStack(Items.STONE, 1))));
        host.ticksUntilIdle(6000);

        JsonObject zoo = host.summary("zoo_render_overworld").getAsJsonObject("zoo");
        // Grid: 2 lanes. Pens: 42 fit in 256 blocks, 8 wrap into a second row 8 blocks further
        // (past the iron golem's pen), so z spans 13 blocks: lanes at 0, 10, 13.
        assertEquals("10/10", zoo.get("sweep_waypoints").getAsString());
        assertEquals(GameType.SPECTATOR, player.getGameMode());
        // The third lane runs east and ends 4 blocks past the row, 38 blocks south of the origin.
        assertEquals(List.of(4356.0, 290.0, 4134.0), List.of(player.getX(), player.getY(), player.getZ()));
        assertEquals(3, zoo.get("non_mob_types").getAsInt());
        String spawned = zoo.get("spawned_entity_types").toString();
        // The three non-mob types are the armor stand, the item and the experience orb; tnt is
        // noted as skipped instead.
        assertTrue(spawned.contains("minecraft:armor_stand") && spawned.contains("minecraft:item")
                && spawned.contains("minecraft:experience_orb") && !spawned.contains("minecraft:tnt"), spawned);
        String notes = zoo.get("notes").toString();
        assertTrue(notes.contains("entity minecraft:tnt: skipped (explosive-looking non-mob)"), notes);
        // Respawned near the camera and thrown again, the bad mob is still noted once.
        assertEquals(1, notes.split("entity vbenchtest:bad_mob").length - 1, notes);
        assertTrue(zoo.get("respawned_types").toString().contains("vbenchtest:bad_mob"));
        List<String> strays = zoo.getAsJsonArray("stray_drops_removed_top").asList().stream().map(e -> e.getAsString()).toList();
        assertEquals(1, strays.size());
        assertTrue(strays.get(0).endsWith(" -> minecraft:stone x1"), strays.get(0));
        AABB pens = new AABB(4000, 200, 4000, 4500, 320, 4500);
        // Every entity tagged vbench_zoo in the box from 4000 to 4500 on x and z and from 200 to
        // 320 on y must be invulnerable.
        assertTrue(level.getEntities((Entity) null, pens, e -> e.getTags().contains("vbench_zoo")).stream().allMatch(e -> e.isInvulnerable()));
        host.server.getPlayerList().remove(player);
    }
}
