// Stand-in for Minecraft's MultiBufferSource: where renderers would put their vertices.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
