// Stand-in for Minecraft's RegistryAccess: the dynamic registries of a world.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) r;
    }
}
