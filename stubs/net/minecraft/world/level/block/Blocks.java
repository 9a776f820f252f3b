// Stand-in for the host (Minecraft): the few vanilla blocks of the flat test world.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of());
    public static final Block WATER = new Block(BlockBehaviour.Properties.of().noCollission());

    private Blocks() {
    }
}
