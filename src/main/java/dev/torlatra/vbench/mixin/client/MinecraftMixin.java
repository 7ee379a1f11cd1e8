/*
 * Times each client frame (runTick) and each client tick by adding raw System.nanoTime durations
 * straight into Probe.FRAME and Probe.CLIENT_TICK, not through enter/exit spans.
 */
package dev.torlatra.vbench.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/** Client frame and tick spans, recorded only while {@link Probe#ON}. */
@Mixin( Minecraft.class )
public abstract class MinecraftMixin {
  @WrapMethod( method = "runTick" )
  private void vbench$frame(boolean advanceGameTime, Operation<Void> op) {
    if (!Probe.ON) {
      op.call( advanceGameTime );
      return;
    }

    final long start = System.nanoTime();

    try {
      op.call( advanceGameTime );
    } finally {
      // Rechecked so that, if probing was switched off during this frame, its duration is dropped
      // rather than recorded.
      if (Probe.ON) {
        Probe.FRAME.add( System.nanoTime() - start );
      }
    }
  }

  @WrapMethod( method = "tick" )
  private void vbench$tick(Operation<Void> op) {
    if (!Probe.ON) {
      op.call();
      return;
    }

    final long start = System.nanoTime();
    try {
      op.call();
    } finally {
      if (Probe.ON) {
        // Same recheck as the frame timer: a tick that ends after the probe turns off adds no
        // sample.
        Probe.CLIENT_TICK.add( System.nanoTime() - start );
      }
    }
  }
}
