// Stand-in for Minecraft's Holder: a value, with its registry key when it has one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public final class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;

    public Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    /** A holder of a value that no registry names. */
    public static <T> Holder<T> direct(T value) {
        return new Holder<>(null, value);
    }

    public T value() {
        return value;
    }

    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.ofNullable(key);
    }
}
