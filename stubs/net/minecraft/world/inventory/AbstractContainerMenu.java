// Stand-in for the host (Minecraft): a player's open container; the inventory is shared in one JVM, so there is nothing to sync.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /**
     * Does nothing here; Minecraft sends changed slots to clients.
     */
    public void broadcastChanges() {
    }
}
