// Stand-in for the host (Minecraft): the integrated server: one overworld, a player list, a task queue and a game
// clock that tick() advances; saved data is written to the world folder on save and stop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        try {
            Files.createDirectories(worldFolder.resolve("data"));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        this.overworld = new ServerLevel(this, Level.OVERWORLD, worldFolder.resolve("data"));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One game tick: the clock advances, queued tasks run, then ServerTickEvent.Post is posted. */
    public void tick() {
        tickCount++;
        overworld.tickTime();
        for (int pending = tasks.size(); pending > 0 && !tasks.isEmpty(); pending--) tasks.poll().run();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAll() {
        overworld.getDataStorage().save();
    }

    /**
     * Posts no ServerStoppingEvent, which the game posts first.
     */
    public void stop() {
        running = false;
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
