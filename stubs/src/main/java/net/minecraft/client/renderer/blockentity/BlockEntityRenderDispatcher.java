// Stand-in for Minecraft's BlockEntityRenderDispatcher: renders a block entity with its type's renderer.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    /** Draws one block entity; the stand-in draws nothing but its pose. */
    @FunctionalInterface
    public interface BlockEntityRenderer {
        void render(BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers);
    }

    private final Map<BlockEntityType<?>, BlockEntityRenderer> renderers = new ConcurrentHashMap<>();

    /** The chest has a renderer (its lid); the other stand-in types have none. */
    public BlockEntityRenderDispatcher() {
        register(BlockEntityType.CHEST, (be, partialTick, poseStack, buffers) -> {
            poseStack.pushPose();
            poseStack.popPose();
        });
    }

    public void register(BlockEntityType<?> type, BlockEntityRenderer renderer) {
        renderers.put(type, renderer);
    }

    public BlockEntityRenderer getRenderer(BlockEntity blockEntity) {
        return renderers.get(blockEntity.getType());
    }

    public void render(BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        poseStack.pushPose();
        renderer.render(blockEntity, partialTick, poseStack, buffers);
        poseStack.popPose();
    }
}
