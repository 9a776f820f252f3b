package com.pelbelor.mobilenetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The server block asks for its password before the administration screen opens. A configured
 * server that was picked up carries a token in its item, and placing it restores its settings.
 */
public class ServerBlock extends Block {
    public ServerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server sends the password entry for this position. Nothing opens on the client by
        // itself.
        if (player instanceof ServerPlayer serverPlayer) {
            ModNetwork.openServerEntry(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // An item without the token, such as a freshly crafted one, places a server with no stored
        // settings.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The key must match the one written into the item when the server is packed, or the
        // settings are not restored.
        if (level instanceof ServerLevel serverLevel && data != null && data.contains("mobilenetworks_server_token")) {
            MobileNetworkData.get(serverLevel).restoreServer(serverLevel, pos, data.copyTag().getString("mobilenetworks_server_token"));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A packed server has already moved its settings into its item, so removing finds nothing.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            // Both the stored settings and the access kept for this position are dropped, so a
            // server later placed here starts without them.
            MobileNetworkData.get(serverLevel).removeServer(serverLevel, pos);
            ModNetwork.clearServerAccess(serverLevel, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
