// Stand-in for Minecraft's StructureManager: the level's structure starts; here a type that the stages only pass on.
package net.minecraft.world.level;

public class StructureManager {
}
