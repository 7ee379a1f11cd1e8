// Stand-in for Minecraft's GenerationChunkHolder: a chunk while it is made; here a type that the stages only pass on.
package net.minecraft.server.level;

public class GenerationChunkHolder {
}
