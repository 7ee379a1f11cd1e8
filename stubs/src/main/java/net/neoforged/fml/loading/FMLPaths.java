// Stand-in for NeoForge's FMLPaths: the game dir and the config dir under it, set by ModLoader.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    public Path get() {
        return path;
    }

    /** Sets GAMEDIR to gameDir (absolute) and CONFIGDIR to gameDir/config, creating it. */
    static void setup(Path gameDir) throws IOException {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.path = Files.createDirectories(GAMEDIR.path.resolve("config"));
    }
}
