package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;
import dev.torlatra.vbench.scenario.Zoo;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Tick-pipeline spans. Entity ticks are nested inside the level tick. Dispatched per entity per tick, so each span is
 * guarded by {@link Probe#ON}.
 *
 * <p>Also sits on the zoo guard path ({@link Zoo#GUARD}). Only the entity tick is guarded here. A guarded
 * failure cancels that one call and lets the level tick carry on with the next entity.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
  /**
   * Level tick span, keyed by dimension. Probe.ON is read once on entry, so a tick that starts
   * with it off stays untimed even if it turns on mid-tick.
   */
  @WrapMethod( method = "tick" )
  private void vbench$tick( BooleanSupplier hasTimeLeft, Operation<Void> op ) {
    if (!Probe.ON) {
      op.call( hasTimeLeft );
      return;
    }

    final long start = Probe.enter();
    try {
      op.call( hasTimeLeft );
    } finally {
      // In finally so a throwing level tick still closes its span before the throwable propagates.
      Probe.exit( Probe.LEVEL_TICK, ( (ServerLevel) (Object) this ).dimension(), start );
    }
  }

  @WrapMethod( method = "tickNonPassenger" )
  private void vbench$tickEntity( Entity entity, Operation<Void> op ) {
    if (Zoo.GUARD) {
      try {
        vbench$timedEntity( entity, op );
      } catch (Throwable t) {
        Zoo.onEntityTickFailure( entity, t );
      }
      return;
    }

    vbench$timedEntity( entity, op );
  }

  /** Times one entity's tick. */
  @Unique
  private void vbench$timedEntity( Entity entity, Operation<Void> op ) {
    if (!Probe.ON) {
      op.call( entity );
      return;
    }

    final long start = Probe.enter();
    try {
      op.call( entity );
    } finally {
      Probe.exit( Probe.ENTITY_TICK, entity.getType(), start );
    }
  }

  /**
   * Recorded under ENTITY_TICK for the passenger's type. Unlike tickNonPassenger, it has no
   * Zoo.GUARD catch here.
   */
  @WrapMethod( method = "tickPassenger" )
  private void vbench$tickPassenger( Entity vehicle, Entity passenger, Operation<Void> op ) {
    if (!Probe.ON) {
      op.call( vehicle, passenger );
      return;
    }
    final long start = Probe.enter();

    try {
      op.call( vehicle, passenger );
    } finally {
      Probe.exit( Probe.ENTITY_TICK, passenger.getType(), start );
    }
  }
}
