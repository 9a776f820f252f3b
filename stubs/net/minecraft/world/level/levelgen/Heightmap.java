// Stand-in for the host (Minecraft): heightmap kinds.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, OCEAN_FLOOR
    }

    private Heightmap() {
    }
}
