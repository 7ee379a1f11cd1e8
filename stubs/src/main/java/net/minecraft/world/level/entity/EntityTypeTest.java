// Stand-in for Minecraft's EntityTypeTest: a checked cast of entities to a class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return b -> type.isInstance(b) ? type.cast(b) : null;
    }

    /** The entity as T, or null when it is not one. */
    T tryCast(B entity);
}
