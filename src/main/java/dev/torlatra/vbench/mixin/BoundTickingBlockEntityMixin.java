package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.RenderGuard;
import dev.torlatra.vbench.probe.Probe;
import dev.torlatra.vbench.scenario.Zoo;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Wraps the chunk's per-block-entity ticker. The target is a nested class in
 * LevelChunk. On a client level the RenderGuard handles failures; on the server
 * the Zoo guard and the probe timing apply.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityMixin {

    @Shadow @Final private BlockEntity blockEntity;

    @WrapMethod(method = "tick")
    private void vbench$tick(Operation<Void> original) {
        // The client branch is checked first, so client levels never reach the Zoo guard or the
        // probe timing.
        if (RenderGuard.ACTIVE && blockEntity.getLevel() != null && blockEntity.getLevel().isClientSide) {
            // A true result means this block entity type is quarantined, and its tick is skipped
            // entirely.
            if (RenderGuard.skipTick(blockEntity.getType())) return; // quarantined this tick
            try {
                original.call();
            } catch (Throwable t) {
                // client/render-thread throw: report, don't rethrow
                RenderGuard.fail("be_client_tick", blockEntity.getType(), t);
            }
            // Client ticks end here whether they succeeded or failed.
            return;
        }
        if (Zoo.GUARD) {
            // Trap a BE exception instead of aborting the whole tick phase.
            try { vbench$timed(original); } catch (Throwable t) { Zoo.onBlockEntityTickFailure(blockEntity, t); }
            return;
        }
        vbench$timed(original);
    }

    @Unique
    private void vbench$timed(Operation<Void> original) {
        if (!Probe.ON) { original.call(); return; }
        // A block entity with no level, or one on a client level, runs untimed.
        if (blockEntity.getLevel() == null || blockEntity.getLevel().isClientSide) { original.call(); return; }
        long t0 = Probe.enter();
        try { original.call(); }
        finally { Probe.exit(Probe.BE_TICK, blockEntity.getType(), t0); }
    }
}
