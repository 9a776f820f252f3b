// Stand-in for the host (Minecraft): a biome, known here by its key.
package net.minecraft.world.level.biome;

public final class Biome {
}
