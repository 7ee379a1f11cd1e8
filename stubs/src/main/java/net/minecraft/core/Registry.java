// Stand-in for Minecraft's Registry: ids to values, in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        ResourceKey<V> k = ResourceKey.create(registry.key, ResourceLocation.parse(id));
        synchronized (registry) {
            // A duplicate id silently replaces the earlier value here, while Minecraft's registry
            // throws when the same key is added twice.
            registry.byKey.put(k, value);
            registry.byValue.put(value, k);
        }
        return value;
    }

    /** The id of a registered value, or null. */
    public synchronized ResourceLocation getKey(T value) {
        ResourceKey<T> k = byValue.get(value);
        return k == null ? null : k.location();
    }

    public synchronized T get(ResourceLocation id) {
        return byKey.get(ResourceKey.create(key, id));
    }

    public synchronized Holder<T> wrap(T value) {
        return new Holder<>(byValue.get(value), value);
    }

    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return Collections.unmodifiableSet(new LinkedHashMap<>(byKey).entrySet());
    }
}
