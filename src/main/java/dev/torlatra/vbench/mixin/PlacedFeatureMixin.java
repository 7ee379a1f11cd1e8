/*
 * Times each placement of a placed feature while Probe.ON is set, recording under Probe.FEATURE
 * with the PlacedFeature instance itself as the key.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;

import org.spongepowered.asm.mixin.Mixin;

/** Feature placement timing, keyed per PlacedFeature across every chunk
 *  it's placed in. */
@Mixin(PlacedFeature.class)
public abstract class PlacedFeatureMixin {

    @WrapMethod(method = "placeWithContext")
    private boolean vbench$placeFeature(PlacementContext ctx, RandomSource rand, BlockPos origin,
                                        Operation<Boolean> original) {
        if (!Probe.ON) return original.call(ctx, rand, origin);
        long t0 = Probe.enter();
        // Keying by this means that placing one instance in any chunk adds to the same entry; the
        // original's boolean result is returned unchanged.
        try { return original.call(ctx, rand, origin); }
        finally { Probe.exit(Probe.FEATURE, this, t0); }
    }
}
