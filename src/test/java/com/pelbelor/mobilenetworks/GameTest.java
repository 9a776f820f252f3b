package com.pelbelor.mobilenetworks;

import host.Launcher;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game through the launcher with the local player logged in, and stops it after each test. */
public abstract class GameTest {
    @TempDir
    protected Path folder;
    protected ServerPlayer player;

    @BeforeEach
    void startGame() {
        Launcher.start(folder);
        player = Launcher.login("Player");
        Launcher.tick();
    }

    @AfterEach
    void stopGame() {
        if (Launcher.server.isRunning()) Launcher.stop();
    }

    protected static ItemStack phone() {
        return new ItemStack(MobileNetworks.MOBILE_PHONE.get());
    }
}
