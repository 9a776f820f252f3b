// Stand-in for the host (Minecraft): a block's sounds.
package net.minecraft.world.level.block;

public enum SoundType {
    METAL, STONE
}
