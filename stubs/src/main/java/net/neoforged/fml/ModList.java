// Stand-in for NeoForge's ModList: the ids of the loaded mods, filled by ModLoader.
package net.neoforged.fml;

import java.util.Collection;
import java.util.List;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private volatile List<String> ids = List.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String id) {
        return ids.contains(id);
    }

    public int size() {
        return ids.size();
    }

    /** Called by the loader with the ids of every loaded mod. */
    public static void setLoaded(Collection<String> modIds) {
        INSTANCE.ids = List.copyOf(modIds);
    }
}
