// Stand-in for the host (NeoForge): the context of a received payload: who it came from (or the local player on the
// client) and the main thread's work queue. Handlers already run on the main thread here, so work runs at once.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
