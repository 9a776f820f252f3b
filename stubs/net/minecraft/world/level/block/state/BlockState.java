// Stand-in for the host (Minecraft): a placed block's state; here only its block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public record BlockState(Block getBlock) {
    public boolean is(Block block) {
        return getBlock == block;
    }

    public boolean isAir() {
        return getBlock == Blocks.AIR;
    }

    /**
     * Only the noCollission flag decides this here, unlike Minecraft.
     */
    public boolean blocksMotion() {
        return getBlock.properties.solid;
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return getBlock.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return getBlock.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        getBlock.onRemove(this, level, pos, newState, movedByPiston);
    }
}
