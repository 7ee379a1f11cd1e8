// Stand-in for Minecraft's NoiseGeneratorSettings: the terrain's height.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(int baseHeight) {
}
