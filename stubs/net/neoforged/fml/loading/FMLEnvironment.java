// Stand-in for the host (NeoForge): the side this process runs; the stand-in runs server and client in one JVM.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
