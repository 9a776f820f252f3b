// Stand-in for the host (Minecraft): the vanilla items the mod charges and refunds.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item IRON_INGOT = new Item(new Item.Properties());
    public static final Item COPPER_INGOT = new Item(new Item.Properties());
    public static final Item GOLD_INGOT = new Item(new Item.Properties());
    public static final Item DIAMOND = new Item(new Item.Properties());
    public static final Item COAL = new Item(new Item.Properties());

    private Items() {
    }
}
