// Stand-in for Minecraft's StructureTemplateManager: the stand-in's structures need no templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
