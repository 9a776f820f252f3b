// Stand-in for the host (Minecraft): an item that places its block.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block at pos as a player's right click does, then calls setPlacedBy. */
    public boolean place(Level level, BlockPos pos, Player player, ItemStack stack) {
        // Only air is replaced here; Minecraft also replaces replaceable blocks.
        if (!level.getBlockState(pos).isAir()) return false;
        BlockState state = block.defaultBlockState();
        level.setBlock(pos, state, 3);
        block.setPlacedBy(level, pos, state, player, stack);
        stack.shrink(1);
        return true;
    }
}
