package dev.torlatra.vbench.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.torlatra.vbench.RenderGuard;
import dev.torlatra.vbench.probe.Probe;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin( BlockEntityRenderDispatcher.class )
public abstract class BlockEntityRenderDispatcherMixin {
  /**
   * Under the render guard, a block entity render that throws is caught and reported (see {@link RenderGuard#fail}),
   * and the {@code PoseStack} is unwound to where this render started. Off the guard path it takes the plain timed
   * branch.
   */
  @WrapMethod( method = "render" )
  private void vbench$render(
      BlockEntity blockEntity,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource buffers,
      Operation<Void> op
  ) {
    if (RenderGuard.ACTIVE) {
      final BlockEntityType<?> type = blockEntity.getType();
      if (RenderGuard.skipRender( type )) {
        return;
      }
      // Taken before the render; unwinding compares entries by identity against this one.
      final PoseStack.Pose mark = poseStack.last();
      try {
        vbench$timed( blockEntity, partialTick, poseStack, buffers, op );
        // Reached only when the render returns normally, so a type that threw is never added.
        RenderGuard.RENDERED_BE.add( type );
      } catch (Throwable t) {
        // Unwound before fail, so the stack is restored even if fail itself throws.
        vbench$unwind( poseStack, mark );
        RenderGuard.fail( "be_render", type, t );
      }
      return;
    }
    // No catch or unwind here, so a throw propagates with whatever poses it pushed.
    vbench$timed( blockEntity, partialTick, poseStack, buffers, op );
  }

  @Unique
  private static void vbench$timed(
      BlockEntity blockEntity,
      float partialTick,
      PoseStack poseStack,
      MultiBufferSource buffers,
      Operation<Void> op
  ) {
    if (!Probe.ON) {
      op.call( blockEntity, partialTick, poseStack, buffers );
      return;
    }
    final long start = Probe.enter();
    try {
      op.call( blockEntity, partialTick, poseStack, buffers );
    } finally {
      Probe.exit( Probe.BE_RENDER, blockEntity.getType(), start );
    }
  }

  /** Pops the {@code poseStack} back to {@code mark}, the entry this block-entity render started from. */
  @Unique
  private static void vbench$unwind(PoseStack poseStack, PoseStack.Pose mark) {
    // Stops at mark, or at the base entry when clear() is true. If the failed render popped below
    // mark, the loop ends there instead of popping the last entry.
    while (poseStack.last() != mark && !poseStack.clear()) {
      poseStack.popPose();
    }
  }
}
