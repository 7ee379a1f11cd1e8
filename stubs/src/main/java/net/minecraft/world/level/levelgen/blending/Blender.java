// Stand-in for Minecraft's Blender: no blending with old terrain.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
