// Stand-in for the host (Minecraft): a block's colour on vanilla maps.
package net.minecraft.world.level.material;

public enum MapColor {
    COLOR_ORANGE, METAL, DIAMOND, STONE
}
