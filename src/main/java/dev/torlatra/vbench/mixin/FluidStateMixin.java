/*
 * Times fluid ticks and fluid random ticks on the server while Probe.ON is set, reporting each
 * under Probe.FLUID_TICK keyed by the Fluid from getType.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Times fluid {@code tick} and {@code randomTick} on the server. */
@Mixin(FluidState.class)
public abstract class FluidStateMixin {

    @Shadow public abstract Fluid getType();

    @WrapMethod(method = "tick")
    private void vbench$tick(Level level, BlockPos pos, Operation<Void> original) {
        // Unlike block ticks, these receive a plain Level, so client-side calls are filtered out
        // here and run untouched.
        if (!Probe.ON || level.isClientSide) { original.call(level, pos); return; }
        long t0 = Probe.enter();
        try { original.call(level, pos); }
        finally { Probe.exit(Probe.FLUID_TICK, getType(), t0); }
    }

    @WrapMethod(method = "randomTick")
    private void vbench$randomTick(Level level, BlockPos pos, RandomSource random, Operation<Void> original) {
        // Random ticks share the FLUID_TICK category with scheduled ticks, so one fluid's entry
        // sums both kinds of tick.
        if (!Probe.ON || level.isClientSide) { original.call(level, pos, random); return; }
        long t0 = Probe.enter();
        try { original.call(level, pos, random); }
        finally { Probe.exit(Probe.FLUID_TICK, getType(), t0); }
    }
}
