// Stand-in for Minecraft's EntityRenderDispatcher: renders an entity with its type's renderer.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    /** Draws one entity; the stand-in draws nothing but its pose. */
    @FunctionalInterface
    public interface EntityRenderer {
        void render(Entity entity, float yRot, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight);
    }

    private static final EntityRenderer PLAIN = (e, yRot, partialTick, poseStack, buffers, light) -> {
        poseStack.pushPose();
        poseStack.popPose();
    };
    private final Map<EntityType<?>, EntityRenderer> renderers = new ConcurrentHashMap<>();

    public void register(EntityType<?> type, EntityRenderer renderer) {
        renderers.put(type, renderer);
    }

    public void render(Entity entity, double x, double y, double z, float yRot, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        renderers.getOrDefault(entity.getType(), PLAIN).render(entity, yRot, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }
}
