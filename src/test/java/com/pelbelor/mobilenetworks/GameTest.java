package com.pelbelor.mobilenetworks;

import host.Launcher;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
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

    /** Clicks the first text on screen that contains label, where it was drawn in the last frame. */
    protected static void clickText(String label) {
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts()) {
            if (text.text().contains(label)) {
                Minecraft.getInstance().click(text.x() + 2, text.y() + 4, 0);
                Launcher.tick();
                return;
            }
        }
        throw new AssertionError("No text '" + label + "' on screen:\n" + Launcher.screenText());
    }

    protected static ItemStack phone() {
        return new ItemStack(MobileNetworks.MOBILE_PHONE.get());
    }
}
