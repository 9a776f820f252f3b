// Stand-in for the host (Minecraft): a player with a profile and an inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(profile.getName());
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getInventory().getSelected() : getInventory().offhand.getFirst();
    }

    /** Items thrown on the ground by the player, in order. */
    public final java.util.List<ItemStack> dropped = new java.util.ArrayList<>();

    /**
     * Minecraft spawns an item entity here, but this stub only appends a copy to dropped and
     * zeroes the stack.
     */
    public void drop(ItemStack stack, boolean includeThrowerName) {
        dropped.add(stack.copy());
        stack.setCount(0);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }
}
