/*
 * Opens an antenna's configuration screen on the server when a player uses the screwdriver on it.
 * It also drops the antenna's entry from the world's MobileNetworkData once the block is replaced
 * by a different block. The kind given at construction is passed to the screen, so one class
 * serves each antenna kind.
 */
package com.pelbelor.mobilenetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An antenna is configured with the screwdriver; its networks and tiers live in
 * MobileNetworkData, so breaking it only has to drop its entry there.
 */
public class AntennaBlock extends Block {
    private final AntennaKind kind;

    public AntennaBlock(Properties properties, AntennaKind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Any other item, an empty hand included, falls through to the default block interaction.
        if (!stack.is(MobileNetworks.SCREWDRIVER.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server opens the screen, but both sides return success, so the click counts as
        // handled.
        if (player instanceof ServerPlayer serverPlayer) {
            ModNetwork.openAntennaConfig(serverPlayer, pos, kind);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change that keeps this block keeps the entry. Only a replacement by another
        // block, on a server level, removes it.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            MobileNetworkData.get(serverLevel).removeAntenna(serverLevel, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
