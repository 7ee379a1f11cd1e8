// Stand-in for Minecraft's Vec3: a position or direction.
package net.minecraft.world.phys;

public final class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
