// Stand-in for Minecraft's StaticCache2D: the chunks around one being made; here a type that the stages only pass on.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private StaticCache2D() {
    }
}
