package com.pelbelor.mobilenetworks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The phone opens its screen through the server, which sends the open payload with the scan and
 * contact lists.
 */
public class MobilePhoneItem extends Item {
    public MobilePhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The screen is opened only from the server side, since the payload with the lists comes
        // from there. The client returns success as well, so both sides treat the use as handled.
        if (player instanceof ServerPlayer serverPlayer) {
            ModNetwork.openPhone(serverPlayer);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
