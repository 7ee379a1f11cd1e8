/*
 * Maps engine objects to stable string ids so that results from different runs can be compared by
 * name. of wraps resolve and turns any exception into an "unresolved:" marker built from the key's
 * simple class name. resolve tries a fixed series of type checks. Blocks, fluids and entity types
 * resolve through the built-in registries; placed features and structures resolve through the
 * passed RegistryAccess. Anything unmatched falls back to toString. namespace recovers the mod
 * part from any of these ids, including prefixed ones.
 */
package dev.torlatra.vbench;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;

/**
 * Canonical names for engine types and instances: "modid:path" registry ids
 * and "configured/<id>" or "inline/<featureId>" for placed features.
 */
public final class Names {
    private Names() {
    }

    /** Never throws; a key that cannot be resolved gets an "unresolved:" marker instead. */
    public static String of(Object key, RegistryAccess access) {
        try {
            return resolve(key, access);
        } catch (Throwable t) {
            return "unresolved:" + key.getClass().getSimpleName();
        }
    }

    /**
     * A String passes through unchanged, so an id that is already resolved can be handed in again
     * without a lookup.
     */
    private static String resolve(Object key, RegistryAccess access) {
        if (key instanceof String s) {
            return s; // already resolved
        }
        if (key instanceof Block o) {
            return str(BuiltInRegistries.BLOCK.getKey(o), o);
        }
        if (key instanceof Fluid o) {
            return str(BuiltInRegistries.FLUID.getKey(o), o);
        }
        if (key instanceof BlockEntityType<?> o) {
            return str(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(o), o);
        }
        if (key instanceof EntityType<?> o) {
            return str(BuiltInRegistries.ENTITY_TYPE.getKey(o), o);
        }
        // A ResourceKey needs no registry lookup; its location is already the id.
        if (key instanceof ResourceKey<?> k) {
            return k.location().toString();
        }
        // Three fallbacks are tried in order. First the placed feature's own registered id. If it
        // is not registered, "configured/" plus the key of the configured feature it wraps. If
        // that is direct too, "inline/" plus the id of the underlying feature type.
        if (key instanceof PlacedFeature pf) {
            // registryOrThrow throws when the access has no such registry; of turns that into the
            // "unresolved:" marker.
            ResourceLocation k = access.registryOrThrow(Registries.PLACED_FEATURE).getKey(pf);
            if (k != null) {
                return k.toString();
            }
            Optional<ResourceKey<ConfiguredFeature<?, ?>>> cf = pf.feature().unwrapKey();
            if (cf.isPresent()) {
                return "configured/" + cf.get().location();
            }
            ConfiguredFeature<?, ?> inline = pf.feature().value();
            return "inline/" + BuiltInRegistries.FEATURE.getKey(inline.feature());
        }
        if (key instanceof Structure o) {
            ResourceLocation k = access.registryOrThrow(Registries.STRUCTURE).getKey(o);
            return k != null ? k.toString() : "unregistered/" + o.getClass().getName();
        }
        return key.toString();
    }

    /**
     * A null key means the object is missing from the registry, so it is named by its full class
     * name instead.
     */
    private static String str(ResourceLocation key, Object o) {
        return key != null ? key.toString() : "unregistered/" + o.getClass().getName();
    }

    /** Namespace of a key: "modid:path" or "configured/modid:path" or "inline/modid:path". */
    public static String namespace(String name) {
        // Composite keys joined with "|" span several ids, so they get the empty namespace.
        if (name.contains("|")) {
            return ""; // composite key: no single namespace
        }
        int slash = name.indexOf('/');
        int colon = name.indexOf(':');
        if (colon < 0) {
            return "";
        }
        // A prefix is stripped only when a slash comes before the first colon. For
        // "configured/create:ore", slash 10 < colon 17, so the result is "create". For
        // "modid:path/x" the slash comes after the colon and nothing is stripped, giving "modid".
        // A name with no colon returns "".
        if (slash >= 0 && slash < colon) {
            name = name.substring(slash + 1);
        }
        // indexOf is taken again because name may have been shortened above.
        return name.substring(0, name.indexOf(':'));
    }
}
