// Stand-in for Minecraft's NoiseGeneratorSettings: the terrain's base height and relief.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(int baseHeight, int relief) {
}
