package dev.torlatra.vbench.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.torlatra.vbench.RenderGuard;
import dev.torlatra.vbench.probe.Probe;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin( EntityRenderDispatcher.class )
public abstract class EntityRenderDispatcherMixin {
  /**
   * Under the render guard, an entity render that throws is caught and reported (see {@link RenderGuard#fail}), and
   * the {@code PoseStack} is unwound to where this render started so the failure cannot disturb the renders around
   * it. Off the guard path it takes the plain timed branch.
   */
  @WrapMethod( method = "render" )
  private void vbench$render(
      Entity entity,
      double x,
      double y,
      double z,
      float yRot,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource buffers,
      int packedLight,
      Operation<Void> op
  ) {
    if (RenderGuard.ACTIVE) {
      // Read once before the render, so the same type drives skip, success and failure reporting.
      final EntityType<?> type = entity.getType();
      if (RenderGuard.skipRender( type )) {
        return;
      }

      // Identity mark. If the failed render popped below it, the loop stops at the base entry via
      // clear() and never pops the last entry.
      final PoseStack.Pose mark = poseStack.last();
      try {
        vbench$timed( entity, x, y, z, yRot, partialTick, poseStack, buffers, packedLight, op );
        // Added only after a normal return; a throw skips straight to the catch.
        RenderGuard.RENDERED_ENTITY.add( type );
      } catch (Throwable t) {
        // Unwind the PoseStack to where this render began, so the next entity's transform has nothing of this one's
        // left stacked on it.
        while (poseStack.last() != mark && !poseStack.clear()) {
          poseStack.popPose();
        }
        // Called after unwinding, so the stack is already restored even if fail throws.
        RenderGuard.fail( "entity_render", type, t );
      }
      return;
    }

    // No catch or unwind off the guard path, so a throw propagates with any poses it pushed.
    vbench$timed( entity, x, y, z, yRot, partialTick, poseStack, buffers, packedLight, op );
  }

  @Unique
  private static void vbench$timed(
      Entity entity,
      double x,
      double y,
      double z,
      float yRot,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource buffers,
      int packedLight,
      Operation<Void> op
  ) {
    if (!Probe.ON) {
      op.call( entity, x, y, z, yRot, partialTick, poseStack, buffers, packedLight );
      return;
    }

    final long start = Probe.enter();
    try {
      op.call( entity, x, y, z, yRot, partialTick, poseStack, buffers, packedLight );
    } finally {
      // Shared ENTITY_RENDER key per entity type, also recorded for a render that throws.
      Probe.exit( Probe.ENTITY_RENDER, entity.getType(), start );
    }
  }
}
