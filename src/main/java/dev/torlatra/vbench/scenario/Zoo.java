package dev.torlatra.vbench.scenario;

import dev.torlatra.vbench.Runner;
import dev.torlatra.vbench.VBench;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The Zoo: every registered block entity and every summonable entity placed and ticked together.
 *
 * <p>Two areas, one pass. First, every registered {@link BlockEntityType} gets its first valid
 * block placed in a grid and is saved. Second, every summonable {@link EntityType} gets summoned
 * into its own small pen (a water animal in water, everything else in air) and ticks alongside them.
 * Everything is chunk-forced so the populations stay ticking, and {@code zoo_exclude.txt},
 * if present, excludes ids before either pass and still reports them, so the exclusion is
 * never silent.
 *
 * <p>In render-sweep mode the inhabitants are made invulnerable and a spectator camera flies a
 * path over the grid and the pens.
 *
 * <p>Per-type failures do not abort the run: they are caught per type and recorded as notes in
 * the report written at the end.
 */
public final class Zoo implements Scenario {

    // Never summoned.
    private static final Set<String> ALWAYS_SKIP = Set.of(
            "minecraft:player", "minecraft:ender_dragon", "minecraft:wither");

    /** Spacing between block-entity cells. */
    private static final int BE_SPACING = 3;

    private static final int ROW_WIDTH = 256;

    // Ids listed in zoo_exclude.txt.
    private final Set<String> excluded = new HashSet<>();

    // Ids that look explosive; skipped in render-sweep mode.
    private static final Pattern HAZARD = Pattern.compile(
            ".*(tnt|explosi|blast|bomb|nuke|nuclear|black_hole|lightning|grenade|missile|"
            + "primed|detonat|charge).*");

    private final ServerLevel level;
    private final boolean doBlockEntities;
    private final boolean doEntities;
    private final boolean includeBosses;
    private final int ticks;
    private final BlockPos origin;

    // Render-sweep mode: frozen inhabitants, a camera flying over them.
    private final boolean renderSweep;

    // Sweep camera path, generated in setup and consumed in tick.
    private final List<double[]> path = new ArrayList<>(); // x, y, z, instant-jump flag
    private int pathIndex;
    private double camX, camY, camZ;
    private ServerPlayer camPlayer;

    private static final double SWEEP_SPEED = 0.5; // blocks per tick
    // Shared with the static tick guards, so it must be thread-safe.
    private final List<String> notes =
            Collections.synchronizedList(new ArrayList<>());
    // Set while the zoo runs; read by the tick guards.
    public static volatile boolean GUARD;

    private static volatile Zoo active;                 // the running zoo, for the static guards
    // Ids already reported by the tick guards, so each is noted once.
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    // In render-sweep mode, item and xp drops appearing near the zoo that were not placed by it
    // are cancelled at spawn and counted by their presumed source (the first stack frame outside
    // the game, the loader and this harness).
    private static void onJoin(EntityJoinLevelEvent event) {
        Zoo a = active;
        if (a == null || !a.renderSweep || event.getLevel() != a.level) return;
        // Entities loaded from disk are not new drops, so they are left alone.
        if (event.loadedFromDisk()) return;
        var entity = event.getEntity();
        if (!(entity instanceof ItemEntity
                || entity instanceof ExperienceOrb)) return;
        if (entity.getTags().contains("vbench_zoo")) return;
        double dx = Math.abs(entity.getX() - a.origin.getX() - 200.0);
        double dz = Math.abs(entity.getZ() - a.origin.getZ() - 250.0);
        // The box is centred 200 blocks east and 250 south of the origin, so it spans x from
        // origin-200 to origin+600 and z from origin-200 to origin+700.
        if (dx > 400 || dz > 450) return; // far from the zoo: left alone
        String source = "?";
        // The first frame outside the JDK, the game, the loader, the mixin libraries and this
        // harness is taken as the source; if every frame is skipped it stays "?".
        for (var f : Thread.currentThread().getStackTrace()) {
            String c = f.getClassName();
            if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("net.minecraft.")
                    || c.startsWith("net.neoforged.") || c.startsWith("dev.torlatra.")
                    || c.startsWith("com.llamalad7.") || c.startsWith("org.spongepowered.")) continue;
            source = c + "." + f.getMethodName();
            break;
        }
        String item = entity instanceof ItemEntity ie
                ? String.valueOf(BuiltInRegistries.ITEM.getKey(ie.getItem().getItem()))
                : "xp";
        int n = a.strays.merge(source + " -> " + item, 1, Integer::sum);
        // Logs only the 1st, 100th and 1000th drop per source and item, so a steady stream does
        // not flood the log.
        if (n == 1 || n == 100 || n == 1000) {
            VBench.LOG.info("[vbench] zoo stray drop #{}: {} -> {} at {}", n, source, item,
                    entity.blockPosition().toShortString());
        }
        event.setCanceled(true);
    }

    /** A block entity threw on tick: note it once per type and remove its block. */
    public static void onBlockEntityTickFailure(BlockEntity be,
            Throwable t) {
        String id = String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE
                .getKey(be.getType()));
        Zoo a = active;
        // REPORTED.add is false for a type already seen, so each type is noted once per run; the
        // warning is still logged every time.
        if (a != null && REPORTED.add("be:" + id)) a.notes.add("be " + id + ": tick threw " + t + " -> removed");
        VBench.LOG.warn("[vbench] zoo guard: block entity {} threw on tick ({}); removing", id, t.toString());
        try {
            // Errors while removing are swallowed so the guard itself never throws out of the
            // tick.
            if (be.getLevel() != null) be.getLevel().removeBlock(be.getBlockPos(), false);
        } catch (Throwable ignored) {
        }
    }

    /** An entity threw on tick: note it once per type and discard it. */
    public static void onEntityTickFailure(Entity entity, Throwable t) {
        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()));
        Zoo a = active;
        if (a != null && REPORTED.add("entity:" + id)) a.notes.add("entity " + id + ": tick threw " + t + " -> discarded");
        VBench.LOG.warn("[vbench] zoo guard: entity {} threw on tick ({}); discarding", id, t.toString());
        try {
            entity.discard();
        } catch (Throwable ignored) {
        }
    }

    private final Set<Long> forced = new HashSet<>();
    private int bePlaced;
    private int beTypes;
    private int mobsSpawned;
    private int mobTypes;
    private int otherTypes;
    private int respawns;
    private static final class Cell {
        final String id; final EntityType<?> type; final double x, y, z;
        Entity current; int respawns;
        Cell(String id, EntityType<?> type, double x, double y, double z) {
            this.id = id; this.type = type; this.x = x; this.y = y; this.z = z;
        }
    }
    private final List<Cell> cells = new ArrayList<>();
    private final Set<String> spawnedIds = new TreeSet<>();
    private final Set<String> respawnedIds = new TreeSet<>();
    private AABB area;

    // Creates (or accepts) an entity, places it in its cell and checks that it saves.
    // Failures are only noted on the first spawn, not on respawns.
    private boolean spawnIn(Cell cell, Entity e, boolean first) {
        String id = cell.id;
        try {
            if (e == null) e = cell.type.create(level);
            if (e == null) return false;
            e.moveTo(cell.x, cell.y, cell.z, 0, 0);
            if (renderSweep) {
                e.setInvulnerable(true);
                // Non-mobs get no gravity so they stay in their pen; mobs keep it.
                if (!(e instanceof Mob)) e.setNoGravity(true);
            }
            if (e instanceof Mob mob) {
                mob.setPersistenceRequired();
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        MobSpawnType.COMMAND, null);
            }
            // Tag before adding: addFreshEntity fires the join event, and onJoin cancels untagged
            // item and xp entities near the zoo, so a later tag would let it drop the zoo's own
            // drop-type inhabitants.
            e.addTag("vbench_zoo");
            if (!level.addFreshEntity(e)) {
                if (first) notes.add("entity " + id + ": addFreshEntity refused");
                return false;
            }
            try {
                // A trial save; the result is discarded, and a throw discards the entity.
                e.saveWithoutId(new CompoundTag());
            } catch (Throwable t) {
                if (first) notes.add("entity " + id + ": save threw " + t + " -> discarded");
                e.discard();
                return false;
            }
            cell.current = e;
            // Counts first spawns only, and non-mob inhabitants in sweep mode as well.
            if (first) mobsSpawned++;
            return true;
        } catch (Throwable t) {
            if (first) notes.add("entity " + id + ": spawn threw " + t);
            return false;
        }
    }

    // Recreates missing inhabitants of cells near the camera, at most three times per cell.
    private void respawnNearCamera() {
        for (Cell cell : cells) {
            // The attempt counts even when the respawn fails, so a cell is tried at most three
            // times.
            if (cell.respawns >= 3) continue;
            // A square of 24 blocks around the camera in x and z; height is ignored.
            if (Math.abs(cell.x - camX) > 24 || Math.abs(cell.z - camZ) > 24) continue;
            if (cell.current != null && !cell.current.isRemoved()) continue;
            cell.respawns++;
            if (spawnIn(cell, null, false)) { respawns++; respawnedIds.add(cell.id); }
        }
    }

    public Zoo(ServerLevel level, boolean doBlockEntities, boolean doEntities, int ticks,
            boolean includeBosses, BlockPos origin) {
        this(level, doBlockEntities, doEntities, ticks, includeBosses, origin, false);
    }

    public Zoo(ServerLevel level, boolean doBlockEntities, boolean doEntities, int ticks,
            boolean includeBosses, BlockPos origin, boolean renderSweep) {
        this.renderSweep = renderSweep;
        this.level = level;
        this.doBlockEntities = doBlockEntities;
        this.doEntities = doEntities;
        this.ticks = ticks;
        this.includeBosses = includeBosses;
        this.origin = origin;
    }

    @Override
    public String label() {
        // For example both passes in the overworld give "zoo_all_overworld"; with neither pass the
        // label still says "entities".
        String what = renderSweep ? "render"
                : doBlockEntities && doEntities ? "all" : doBlockEntities ? "be" : "entities";
        return "zoo_" + what + "_" + level.dimension().location().getPath();
    }

    @Override
    public int settleTicks() {
        return 200;
    }

    @Override
    public boolean settleUntilQuiet() {
        return true;
    }

    private void force(BlockPos a, BlockPos b) {
        // Chunk coordinates are block coordinates shifted right by 4, which floors for negatives
        // (x = -1 is chunk -1). The key packs cx into the high half and cz into the low half; the
        // mask stops a negative cz from sign-extending over cx. For cx = -1, cz = 2 the key is
        // 0xFFFFFFFF00000002, which finish splits back into -1 and 2.
        for (int cx = a.getX() >> 4; cx <= (b.getX() >> 4); cx++)
            for (int cz = a.getZ() >> 4; cz <= (b.getZ() >> 4); cz++)
                if (forced.add((long) cx << 32 ^ (cz & 0xffffffffL)))
                    level.setChunkForced(cx, cz, true);
    }

    private void fill(BlockPos a, BlockPos b, BlockState state) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) level.setBlock(p, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
    }

    @Override
    public void setup(MinecraftServer server) {
        // The zoo becomes active before anything is placed, so the guards and onJoin apply from
        // the first block or entity on.
        active = this;
        REPORTED.clear();
        GUARD = true;

        // Keep the world static while the zoo runs.
        GameRules rules = level.getGameRules();
        rules.getRule(GameRules.RULE_MOBGRIEFING).set(false, server);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, server);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
        // no spreading fire during the sweep
        if (renderSweep) rules.getRule(GameRules.RULE_DOFIRETICK).set(false, server);

        try {
            // One id per line, trimmed; blank lines are ignored. A read error is logged and the
            // run continues with the ids read so far.
            Path f = Runner.ROOT.resolve("zoo_exclude.txt");
            if (Files.exists(f))
                for (String line : Files.readAllLines(f))
                    if (!line.isBlank()) excluded.add(line.trim());
        } catch (Exception e) {
            VBench.LOG.warn("[vbench] zoo: could not read zoo_exclude.txt: {}", e.toString());
        }

        int base = origin.getY();
        int maxX = origin.getX(), maxZ = origin.getZ();

        if (doBlockEntities) {
            List<Map.Entry<ResourceLocation, BlockEntityType<?>>> types = new ArrayList<>();
            for (var e : BuiltInRegistries.BLOCK_ENTITY_TYPE.entrySet())
                types.add(Map.entry(e.getKey().location(), e.getValue()));
            // Sorting by id keeps grid positions the same from run to run.
            types.sort(Map.Entry.comparingByKey(
                    Comparator.comparing(ResourceLocation::toString)));
            beTypes = types.size();

            // A square grid just large enough: 150 types gives side 13, and type i sits at column
            // i % side, row i / side, 3 blocks apart.
            int side = (int) Math.ceil(Math.sqrt(types.size()));
            BlockPos beFrom = origin;
            BlockPos beTo = origin.offset(side * BE_SPACING, 0, side * BE_SPACING);
            force(beFrom, beTo);
            fill(beFrom.offset(-1, -1, -1), beTo.offset(1, -1, 1), Blocks.SMOOTH_STONE.defaultBlockState());
            fill(beFrom.offset(-1, 0, -1), beTo.offset(1, 3, 1), Blocks.AIR.defaultBlockState());

            for (int i = 0; i < types.size(); i++) {
                var key = types.get(i).getKey();
                var type = types.get(i).getValue();
                // The position is computed before the skip checks, so skipped types leave a gap
                // and every other type keeps its cell.
                BlockPos pos = origin.offset((i % side) * BE_SPACING, 0, (i / side) * BE_SPACING);
                if (excluded.contains(key.toString())) {
                    notes.add("be " + key + ": excluded (zoo_exclude.txt)");
                    continue;
                }
                if (renderSweep && HAZARD.matcher(key.toString()).matches()) {
                    notes.add("be " + key + ": skipped (explosive-looking)");
                    continue;
                }
                // Takes the valid block with the lowest id whose default state has a block entity,
                // so the choice is deterministic.
                Block block = type.getValidBlocks().stream()
                        .filter(b -> b != Blocks.AIR && b.defaultBlockState().hasBlockEntity())
                        .min(Comparator.comparing(b -> BuiltInRegistries.BLOCK.getKey(b).toString()))
                        .orElse(null);
                if (block == null) {
                    notes.add("be " + key + ": no valid block");
                    continue;
                }
                try {
                    level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    var be = level.getBlockEntity(pos);
                    // The chosen block's default state can create a different block entity type or
                    // none at all.
                    if (be == null || be.getType() != type) {
                        notes.add("be " + key + ": placed " + BuiltInRegistries.BLOCK.getKey(block)
                                + " but got " + (be == null ? "no BE" : BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())));
                        continue;
                    }
                    try {
                        // A trial save; the result is discarded, only a throw matters.
                        be.saveWithFullMetadata(level.registryAccess());
                        bePlaced++;
                    } catch (Throwable t) {
                        notes.add("be " + key + ": save threw " + t + " -> removed");
                        level.removeBlock(pos, false);
                    }
                } catch (Throwable t) {
                    notes.add("be " + key + ": " + t);
                }
            }
            maxX = Math.max(maxX, beTo.getX());
            maxZ = Math.max(maxZ, beTo.getZ());
            // camera lanes over the grid
            addLanes(origin.getX() - 4, beTo.getX() + 4, origin.getZ(), beTo.getZ(), base + 8, 10);
        }

        // Entities second, starting past the block-entity area (or at the origin).
        BlockPos ep = doBlockEntities
                ? new BlockPos(origin.getX(), base, maxZ + 16) : origin;
        if (doEntities) {
            List<Map.Entry<ResourceLocation, EntityType<?>>> types = new ArrayList<>();
            for (var e : BuiltInRegistries.ENTITY_TYPE.entrySet())
                types.add(Map.entry(e.getKey().location(), e.getValue()));
            types.sort(Map.Entry.comparingByKey(
                    Comparator.comparing(ResourceLocation::toString)));

            int x = ep.getX(), z = ep.getZ(), rowDepth = 0;
            for (var te : types) {
                String id = te.getKey().toString();
                EntityType<?> type = te.getValue();
                // Non-summonable types and ALWAYS_SKIP ids are left out without a note.
                if (!type.canSummon() || ALWAYS_SKIP.contains(id)) continue;
                if (excluded.contains(id)) {
                    notes.add("entity " + id + ": excluded (zoo_exclude.txt)");
                    continue;
                }
                if (!includeBosses && type.is(Tags.EntityTypes.BOSSES)) {
                    notes.add("entity " + id + ": skipped (boss; pass includeBosses)");
                    continue;
                }
                Entity e;
                try {
                    e = type.create(level);
                } catch (Throwable t) {
                    notes.add("entity " + id + ": create threw " + t);
                    continue;
                }
                // A type whose create returns null is left out without a note.
                if (e == null) continue;
                boolean isMob = e instanceof Mob;
                // Non-mobs are only placed in sweep mode, and never the explosive-looking ones.
                if (isMob) {
                    mobTypes++;
                } else {
                    if (!renderSweep) continue;
                    if (HAZARD.matcher(id).matches()) {
                        notes.add("entity " + id + ": skipped (explosive-looking non-mob)");
                        continue;
                    }
                    otherTypes++;
                }
                int w, h;
                try {
                    // Pen interior is at least 3 wide and at least 2 more than the rounded-up
                    // hitbox: width 0.6 gives 3, width 1.4 gives 4, width 4.0 gives 6. Height
                    // follows the same rule.
                    w = Math.max(3, (int) Math.ceil(e.getBbWidth()) + 2);
                } catch (Throwable t) {
                    notes.add("entity " + id + ": size threw " + t);
                    continue;
                }
                h = Math.max(3, (int) Math.ceil(e.getBbHeight()) + 2);
                // Wraps once the pen's far wall would pass ROW_WIDTH from the row start, so a pen
                // ends at most 255 blocks in. The next row starts two blocks past the deepest pen
                // of this one.
                if (x + w + 2 > ep.getX() + ROW_WIDTH) {
                    x = ep.getX();
                    z += rowDepth + 2;
                    rowDepth = 0;
                }
                BlockPos from = new BlockPos(x, base, z);
                // The pen spans w+2 blocks with walls on every side, leaving a w by h by w
                // interior; the cell centre below is that interior's centre, one block above the
                // floor.
                BlockPos to = from.offset(w + 1, h + 1, w + 1);
                force(from, to);
                // Sweep pens have glass walls so the inhabitants are visible from outside.
                fill(from, to, renderSweep ? Blocks.GLASS.defaultBlockState() : Blocks.BEDROCK.defaultBlockState());
                // Water animals get a water-filled interior.
                fill(from.offset(1, 1, 1), to.offset(-1, -1, -1),
                        (e instanceof WaterAnimal
                                ? Blocks.WATER : Blocks.AIR).defaultBlockState());
                Cell cell = new Cell(id, type, x + 1 + w / 2.0, base + 1, z + 1 + w / 2.0);
                // Only successfully spawned cells are kept, so respawns only ever target cells
                // that once held an inhabitant.
                if (spawnIn(cell, e, true)) {
                    cells.add(cell);
                    spawnedIds.add(id);
                }
                // Pens in a row are one block apart. A pen whose spawn failed still keeps its
                // space.
                x += w + 3;
                rowDepth = Math.max(rowDepth, w + 2);
                maxX = Math.max(maxX, x);
            }
            maxZ = Math.max(maxZ, z + rowDepth);
            addLanes(ep.getX() - 4, ep.getX() + ROW_WIDTH + 4, ep.getZ(), maxZ, base + 10, 10);
        }

        // The area reaches 2 blocks past everything placed and 40 blocks above the base.
        area = new AABB(origin.getX() - 2, base - 2, origin.getZ() - 2, maxX + 2, base + 40, maxZ + 2);

        // The first player observes.
        var players = server.getPlayerList().getPlayers();
        if (!players.isEmpty()) {
            ServerPlayer p = players.get(0);
            if (renderSweep && !this.path.isEmpty()) {
                p.setGameMode(GameType.SPECTATOR);
                this.camPlayer = p;
                this.camX = path.get(0)[0]; this.camY = path.get(0)[1]; this.camZ = path.get(0)[2];
                p.teleportTo(level, camX, camY, camZ, 0, 90);
            } else {
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Above the middle of everything placed, pitch 90 looking straight down.
                p.teleportTo(level, (origin.getX() + maxX) / 2.0, base + 24, (origin.getZ() + maxZ) / 2.0, 0, 90);
            }
        }
        VBench.LOG.info("[vbench] zoo: {} / {} block entities placed, {} / {} mobs spawned, {} notes",
                bePlaced, beTypes, mobsSpawned, mobTypes, notes.size());
    }

    @Override
    public boolean tick(MinecraftServer server, boolean measuring, int tick) {
        // At the first measured tick, everything in the area that the zoo did not place is
        // discarded; the player is not an inhabitant.
        if (measuring && tick == 0) {
            // Players are always kept, even when they are inside the area.
            for (Entity e : level.getEntities((Entity) null, area,
                    ent -> !(ent instanceof ServerPlayer) && !ent.getTags().contains("vbench_zoo"))) {
                try {
                    e.discard();
                } catch (Throwable t) {
                    notes.add("cleanup " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + ": " + t);
                }
            }
        }
        // Strays are cleared every 20 game ticks.
        if (renderSweep && level.getGameTime() % 20 == 0) removeStrays();
        // Outside sweep mode the run ends after the given number of measured ticks; in sweep mode
        // it ends when the path is used up.
        return renderSweep ? sweep(measuring) : measuring && tick >= ticks;
    }

    private final Map<String, Integer> strays = new ConcurrentHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener(Zoo::onJoin);
    }

    /** Discards item and xp drops in the area that the zoo did not place, counted by the
     *  nearest cell (or the block entity grid) and item. */
    private void removeStrays() {
        for (Entity e : level.getEntities((Entity) null, area,
                ent -> (ent instanceof ItemEntity
                        || ent instanceof ExperienceOrb)
                        && !ent.getTags().contains("vbench_zoo"))) {
            String src = "block entity grid";
            // 36 is a squared distance: drops within 6 blocks horizontally of a cell centre go to
            // that cell, and all others are counted against the block entity grid.
            double best = 36;
            for (Cell c : cells) {
                double d = (c.x - e.getX()) * (c.x - e.getX()) + (c.z - e.getZ()) * (c.z - e.getZ());
                if (d < best) { best = d; src = c.id; }
            }
            String item = e instanceof ItemEntity ie
                    ? String.valueOf(BuiltInRegistries.ITEM.getKey(ie.getItem().getItem()))
                    : "xp";
            strays.merge(src + " -> " + item, 1, Integer::sum);
            e.discard();
        }
    }

    /** A lawnmower path at height y: one lane per slice along z, alternating direction.
     *  The very first waypoint is marked as an instant jump. */
    private void addLanes(int minX, int maxX, int minZ, int maxZ, int y, int slice) {
        boolean lowFirst = true;
        boolean first = true;
        // One lane every slice blocks, with the last lane clamped to maxZ. For minZ 0, maxZ 25,
        // slice 10 the lanes sit at z 0, 10, 20 and 25, giving eight waypoints.
        for (int z = minZ; z <= maxZ + slice - 1; z += slice) {
            double zz = Math.min(z, maxZ);
            double near = lowFirst ? minX : maxX;
            double far = lowFirst ? maxX : minX;
            // first is local to each call, so each area's path starts with a jump; with both areas
            // the camera jumps from the grid's last lane to the pens.
            path.add(new double[] { near, y, zz, first ? 1 : 0 });
            path.add(new double[] { far, y, zz, 0 });
            first = false;
            lowFirst = !lowFirst;
        }
    }

    private boolean sweep(boolean measuring) {
        // With no camera player the sweep ends at the first measured tick.
        if (camPlayer == null || camPlayer.isRemoved()) return measuring;
        if (measuring) {
            if (level.getGameTime() % 5 == 0) respawnNearCamera();
            // Leftover budget carries across waypoints within a tick, so the camera always covers
            // 0.5 blocks unless the path ends.
            double budget = SWEEP_SPEED;
            while (budget > 0 && pathIndex < path.size()) {
                double[] wp = path.get(pathIndex);
                double dx = wp[0] - camX, dy = wp[1] - camY, dz = wp[2] - camZ;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A jump waypoint is taken even when far away and uses at most the remaining
                // budget.
                if (dist <= budget || wp[3] == 1) { // jumps are instant
                    camX = wp[0]; camY = wp[1]; camZ = wp[2];
                    budget -= Math.min(dist, budget);
                    pathIndex++;
                } else {
                    // Here dist exceeds budget, which is positive, so the division is never by
                    // zero.
                    camX += dx / dist * budget;
                    camY += dy / dist * budget;
                    camZ += dz / dist * budget;
                    budget = 0;
                }
            }
        }
        // Camera looks straight down.
        camPlayer.teleportTo(level, camX, camY, camZ, 0, 90);
        return measuring && pathIndex >= path.size();
    }

    @Override
    public String progress() {
        return "zoo: " + bePlaced + " BEs, " + mobsSpawned + " mobs"
                + (renderSweep ? ", sweep " + pathIndex + "/" + path.size() : "");
    }

    @Override
    public void finish(MinecraftServer server, Map<String, Object> out) {
        // Clearing the static state stops onJoin and the tick guards from acting after the run.
        GUARD = false;
        active = null;
        // Counts every tagged inhabitant still in the area, non-mobs included.
        long alive = level.getEntities((Entity) null, area,
                e -> e.getTags().contains("vbench_zoo")).size();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("dimension", level.dimension().location().toString());
        report.put("origin", origin.toShortString());
        report.put("block_entity_types", beTypes);
        report.put("block_entities_placed", bePlaced);
        report.put("mob_types", mobTypes);
        report.put("mobs_spawned", mobsSpawned);
        report.put("mobs_alive_at_end", alive);
        report.put("notes", notes);
        if (renderSweep) {
            report.put("sweep_waypoints", pathIndex + "/" + path.size());
            report.put("non_mob_types", otherTypes);
            report.put("respawns", respawns);
            report.put("respawned_types", respawnedIds);
            // What the pen grid actually created, and the most frequent stray drops.
            report.put("spawned_entity_types", spawnedIds);
            List<Map.Entry<String, Integer>> top = new ArrayList<>(strays.entrySet());
            // Highest counts first, keeping at most 30.
            top.sort(Map.Entry.<String,Integer>comparingByValue().reversed());
            report.put("stray_drops_removed_top",
                    top.subList(0, Math.min(30, top.size())).stream()
                            .map(en -> en.getKey() + " x" + en.getValue()).toList());
        }
        report.put("excluded", new TreeSet<>(excluded));
        out.put("zoo", report);
        // Unpacks the keys built in force: the arithmetic shift restores cx, the int cast keeps
        // the low half as cz.
        for (long key : forced) level.setChunkForced((int) (key >> 32), (int) key, false);
    }
}
