package dev.torlatra.vbench.mixin;

import dev.torlatra.vbench.Runner;
import dev.torlatra.vbench.VBench;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Finds code doing single entity queries over a huge area: a
 * {@link Level#getEntities(Entity, AABB, Predicate)} (or the typed overload)
 * whose box spans more than {@code VBENCH_HUGE} blocks on X or Z.
 * <p>
 * The stack captured at HEAD shows the real caller. Hits are deduplicated by
 * first non-vanilla caller, logged, and appended to
 * {@code huge_entity_queries.log}.
 */
@Mixin(Level.class)
public abstract class LevelHugeQueryMixin {

    /**
     * The size test is a strict greater-than on X or Z only. The Y extent is never checked.
     */
    @Unique private static final double VBENCH_HUGE = 100_000.0;
    /**
     * This is a concurrent set because queries may arrive from several threads. Entries are never
     * removed, so each caller is reported once per process.
     */
    @Unique private static final Set<String> VBENCH_SEEN = ConcurrentHashMap.newKeySet();

    @Inject(method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("HEAD"))
    private void vbench$hugeQuery(Entity except, AABB box, Predicate<? super Entity> pred, CallbackInfoReturnable<?> cir) {
        if (box.getXsize() > VBENCH_HUGE || box.getZsize() > VBENCH_HUGE) vbench$report(box);
    }

    /**
     * The typed overload fills the passed list up to the limit. Only the box is inspected here.
     */
    @Inject(method = "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;Ljava/util/List;I)V",
            at = @At("HEAD"))
    private void vbench$hugeTypedQuery(EntityTypeTest<?, ?> test, AABB box, Predicate<?> pred, List<?> list, int limit, CallbackInfo ci) {
        if (box.getXsize() > VBENCH_HUGE || box.getZsize() > VBENCH_HUGE) vbench$report(box);
    }

    @Unique
    private static void vbench$report(AABB box) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StringBuilder caller = new StringBuilder(), full = new StringBuilder();
        int keptFrames = 0;
        for (StackTraceElement f : trace) {
            String cls = f.getClassName();
            // Frames of this mod's classes are left out of both the trace and the caller search;
            // this method and the injected handler run as part of Level, so their frames stay.
            if (cls.startsWith("dev.torlatra.vbench")) continue;
            full.append("    at ").append(f).append('\n');
            // Only the first frame outside net.minecraft and java. becomes the caller.
            if (!(cls.startsWith("net.minecraft.") || cls.startsWith("java."))
                    && caller.length() == 0) caller.append(cls).append('#').append(f.getMethodName());
            // The walk stops after 25 kept frames. A mod caller deeper than that is not found, and
            // the fallback below applies.
            if (++keptFrames >= 25) break;
        }
        // If no mod frame was found, the key falls back to the raw frame at index 3, which
        // includes the line number, or "?" for shorter traces.
        if (caller.length() == 0) caller.append(trace.length > 3 ? trace[3].toString() : "?");
        // add returns false for a caller already seen. This check runs before the entry is built,
        // so repeats cost only the stack walk.
        if (!VBENCH_SEEN.add(caller.toString())) return; // first hit per caller
        String entry = "[" + LocalDateTime.now() + "] huge entity query " + box
                + " first non-vanilla caller: " + caller + "\n" + full + "\n";
        VBench.LOG.warn("[vbench] huge entity query from {} ({})", caller, box);
        try {
            Files.createDirectories(Runner.ROOT);
            // CREATE plus APPEND keeps earlier entries across runs. Write failures are swallowed,
            // so the entity query itself always proceeds.
            Files.writeString(Runner.ROOT.resolve("huge_entity_queries.log"), entry,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }
}
