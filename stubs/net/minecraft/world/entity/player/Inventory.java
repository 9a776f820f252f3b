// Stand-in for the host (Minecraft): a player's 36 main slots, 4 armour slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = slots(36);
    public final List<ItemStack> armor = slots(4);
    public final List<ItemStack> offhand = slots(1);
    public int selected;

    private static List<ItemStack> slots(int size) {
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < size; i++) slots.add(ItemStack.EMPTY);
        return slots;
    }

    private List<ItemStack> part(int slot) {
        return slot < 36 ? items : slot < 40 ? armor : offhand;
    }

    private int index(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    public int getContainerSize() {
        return 41;
    }

    public ItemStack getItem(int slot) {
        return part(slot).get(index(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        part(slot).set(index(slot), stack);
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    public boolean add(ItemStack stack) {
        // Unlike the game, the stack never merges into a matching stack. It needs an empty main
        // slot and moves there whole.
        int slot = getFreeSlot();
        if (slot < 0) return false;
        items.set(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    public void setChanged() {
    }
}
