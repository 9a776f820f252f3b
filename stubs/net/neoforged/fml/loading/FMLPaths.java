// Stand-in for the host (NeoForge): game folders; the launcher points GAMEDIR at its run folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path root = Path.of("run");

    public static void setRoot(Path folder) {
        root = folder;
    }

    public Path get() {
        return this == GAMEDIR ? root : root.resolve("config");
    }
}
