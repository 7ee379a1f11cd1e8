// Stand-in for Minecraft's StaticCache2D: the values around a centre, by (x, z).
package net.minecraft.util;

import java.util.function.BiFunction;

public final class StaticCache2D<T> {
    private final int minX, minZ, size;
    private final Object[] cache;

    private StaticCache2D(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.size = 2 * radius + 1;
        this.cache = new Object[size * size];
        for (int i = 0; i < cache.length; i++) cache[i] = factory.apply(minX + i % size, minZ + i / size);
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int radius, BiFunction<Integer, Integer, T> factory) {
        return new StaticCache2D<>(centerX, centerZ, radius, factory);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        return (T) cache[(z - minZ) * size + (x - minX)];
    }
}
