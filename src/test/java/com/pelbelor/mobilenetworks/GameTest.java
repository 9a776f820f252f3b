package com.pelbelor.mobilenetworks;

import host.Launcher;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game through the launcher with the local player logged in, and stops it after each test. */
public abstract class GameTest {
    /**
     * JUnit gives each test a fresh temporary folder, so no world state carries over between
     * tests.
     */
    @TempDir
    protected Path folder;
    protected ServerPlayer player;

    @BeforeEach
    void startGame() {
        Launcher.start(folder);
        // Tests match chat and SMS senders against this name, "Player".
        player = Launcher.login("Player");
        Launcher.tick();
    }

    @AfterEach
    void stopGame() {
        // Some tests may stop the server themselves, so it is only stopped if it is still running.
        if (Launcher.server.isRunning()) Launcher.stop();
    }

    /** Clicks the middle of the text on screen equal to label (else the first containing it), as drawn in the last frame. */
    protected static void clickText(String label) {
        List<GuiGraphics.Text> texts = Minecraft.getInstance().frameTexts();
        GuiGraphics.Text found = texts.stream().filter(t -> t.text().equals(label)).findFirst()
                .or(() -> texts.stream().filter(t -> t.text().contains(label)).findFirst())
                .orElseThrow(() -> new AssertionError("No text '" + label + "' on screen:\n" + Launcher.screenText()));
        // Uses the real font width, so the click hits the centre for any label length.
        Minecraft.getInstance().click(found.x() + Minecraft.getInstance().font.width(found.text()) / 2.0, found.y() + 4, 0);
        Launcher.tick();
    }

    /** Ticks with short pauses until the condition holds (at most about 4 s), then once more; for jobs paced in real time. */
    protected static boolean waitFor(BooleanSupplier condition) {
        // 400 rounds of a tick plus a 10 ms sleep is about 4 s. The loop exits early once the
        // condition holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Launcher.tick();
            try { Thread.sleep(10); } catch (InterruptedException ex) { throw new AssertionError(ex); }
        }
        // One more tick lets the state that satisfied the condition be processed before the caller
        // continues.
        Launcher.tick();
        return condition.getAsBoolean();
    }

    /** An iron antenna at pos with a powered network "Net" that the player selects, and the phone in slot 0. */
    protected void coverage(BlockPos antenna) {
        Launcher.give(player, new ItemStack(MobileNetworks.IRON_ANTENNA_ITEM.get()));
        Launcher.place(player, antenna);
        // Action 0 carries the name and action 3 with "true" powers the network, as the doc
        // comment describes.
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(antenna, 0, "Net"));
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(antenna, 3, "true"));
        Launcher.tick(2);
        // getFirst throws if the scan finds no network, so coverage fails loudly when the antenna
        // does not reach the player.
        String id = MobileNetworkData.get(Launcher.server.overworld()).scan(player).getFirst().id();
        ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(id));
        player.getInventory().setItem(0, phone());
    }

    protected static ItemStack phone() {
        return new ItemStack(MobileNetworks.MOBILE_PHONE.get());
    }
}
