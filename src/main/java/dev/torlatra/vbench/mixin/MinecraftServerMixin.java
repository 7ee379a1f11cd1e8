/*
 * Measures each full server tick in nanoseconds and adds it to Probe.MSPT while Probe.ON is set.
 */
package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

/** Wall-clock around the whole server tick, recorded into Probe.MSPT. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @WrapMethod(method = "tickServer")
    private void vbench$tickServer(BooleanSupplier haveTime, Operation<Void> original) {
        if (!Probe.ON) {
            original.call(haveTime);
            return;
        }
        long t0 = System.nanoTime();
        try {
            original.call(haveTime);
        } finally {
            // ON is read again after the tick, so a tick during which the probe was switched off
            // adds no sample; a tick that throws still adds one.
            if (Probe.ON) Probe.MSPT.add(System.nanoTime() - t0);
        }
    }
}
