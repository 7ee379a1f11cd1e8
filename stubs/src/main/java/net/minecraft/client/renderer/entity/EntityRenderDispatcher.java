// Stand-in for Minecraft's EntityRenderDispatcher: renders an entity, which here draws nothing but its pose.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public void render(Entity entity, double x, double y, double z, float yRot, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        poseStack.popPose();
    }
}
