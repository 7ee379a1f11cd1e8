/*
 * Wraps three per-block callbacks of every block state (random tick, scheduled tick and
 * neighbor-change handling). While Probe.ON is set, each call's duration goes to Probe under its
 * own category, keyed by the block that getBlock returns. Each wrapper takes a start value from
 * Probe.enter and hands it to Probe.exit in a finally block, so a call that throws is still
 * recorded and its exception still propagates.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Times {@code randomTick}, the scheduled {@code tick} and neighbor-change
 * handling per block.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * Shadow of the target's own getBlock, used as the key so that every state of one block adds
     * to the same entry.
     */
    @Shadow public abstract Block getBlock();

    @WrapMethod(method = "randomTick")
    private void vbench$randomTick(ServerLevel level, BlockPos pos, RandomSource random, Operation<Void> original) {
        if (!Probe.ON) { original.call(level, pos, random); return; }
        long t0 = Probe.enter();
        try { original.call(level, pos, random); }
        finally { Probe.exit(Probe.RANDOM_TICK, getBlock(), t0); }
    }

    @WrapMethod(method = "tick")
    private void vbench$tick(ServerLevel level, BlockPos pos, RandomSource random, Operation<Void> original) {
        if (!Probe.ON) { original.call(level, pos, random); return; }
        long t0 = Probe.enter();
        try { original.call(level, pos, random); }
        finally { Probe.exit(Probe.SCHEDULED_TICK, getBlock(), t0); }
    }

    /**
     * Neighbor-change updates into the block being updated, keyed by that
     * block. Server side only.
     */
    @WrapMethod(method = "handleNeighborChanged")
    private void vbench$neighbor(Level level, BlockPos pos, Block neighbor,
                                 BlockPos changedPos, boolean isMoving, Operation<Void> original) {
        // The client-side check exists only here because the two tick wrappers receive a
        // ServerLevel by signature, while this one takes any Level.
        if (!Probe.ON || level.isClientSide) { original.call(level, pos, neighbor, changedPos, isMoving); return; }
        long t0 = Probe.enter();
        try { original.call(level, pos, neighbor, changedPos, isMoving); }
        finally { Probe.exit(Probe.NEIGHBOR, getBlock(), t0); }
    }
}
