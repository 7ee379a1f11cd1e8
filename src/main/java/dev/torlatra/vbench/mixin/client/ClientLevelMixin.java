package dev.torlatra.vbench.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.RenderGuard;
import dev.torlatra.vbench.probe.Probe;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Per-entity client-side tick span, hooked on {@code tickNonPassenger} and attributed to the entity's type.
 *
 * <p>Under the render guard ({@link RenderGuard#ACTIVE}) a throwing {@code tickNonPassenger} is reported and skipped
 * rather than letting it abort the client frame. Off the guard path the call is made bare, so a throw propagates.
 */
@Mixin( ClientLevel.class )
public abstract class ClientLevelMixin {
  @WrapMethod( method = "tickNonPassenger" )
  private void vbench$tickEntity( Entity entity, Operation<Void> op ) {
    if (RenderGuard.ACTIVE) {
      // Types skipped here never tick while the guard is on.
      if (RenderGuard.skipTick( entity.getType() )) {
        return;
      }

      try {
        vbench$timed( entity, op );
      } catch (Throwable t) {
        RenderGuard.fail( "entity_client_tick", entity.getType(), t );
      }
    } else {
      vbench$timed( entity, op );
    }
  }

  @Unique
  private static void vbench$timed( Entity entity, Operation<Void> op ) {
    if (!Probe.ON) {
      op.call( entity );
      return;
    }

    final long start = Probe.enter();
    try {
      op.call( entity );
    } finally {
      // Type is read after the call, in finally, so a throwing tick is still attributed.
      Probe.exit( Probe.CLIENT_ENTITY_TICK, entity.getType(), start );
    }
  }
}
