/*
 * Plays two block scenarios end to end through the real client screens, driving them by clicking
 * drawn text and typing. tap finds a label among the texts drawn in the last frame, hold swaps the
 * stack in the selected hotbar slot, and screen ticks once and names the open screen. The first
 * test checks that a phone stops listing a network once its only antenna is broken. The second
 * checks that a picked-up Server keeps its password and linked networks when placed elsewhere.
 */
package com.pelbelor.mobilenetworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BlocksTest extends GameTest {
    /** Clicks the middle of the on-screen text that equals label (6 pixels per character). */
    private static void tap(String label) {
        // Texts are scanned in draw order, so the first exact match wins.
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts()) {
            if (text.text().equals(label)) {
                // Width is estimated at 6 px per character, so length * 3 is half of it: "Name" is
                // clicked at x + 12, and y + 4 lands inside the line.
                Minecraft.getInstance().click(text.x() + text.text().length() * 3, text.y() + 4, 0);
                // Two ticks let the click be handled and the screen redrawn before the next lookup
                // reads frameTexts.
                Launcher.tick(2);
                return;
            }
        }
        throw new AssertionError("No text '" + label + "' on screen:\n" + Launcher.screenText());
    }

    private void hold(ItemStack stack) {
        // Later place, useOn and useItem calls act with whatever is in this slot; ItemStack.EMPTY
        // leaves the hand empty.
        player.getInventory().items.set(player.getInventory().selected, stack);
    }

    private static String screen() {
        // The tick lets a screen opened by the previous action become current before it is named.
        Launcher.tick();
        // An empty string means no screen is open.
        return Minecraft.getInstance().screen == null ? "" : Minecraft.getInstance().screen.getClass().getSimpleName();
    }

    @Test
    void brokenAntennaNoLongerCoversThePhone() {
        BlockPos antenna = new BlockPos(3, 64, 3);
        hold(new ItemStack(MobileNetworks.COPPER_ANTENNA_ITEM.get()));
        assertTrue(Launcher.place(player, antenna));
        hold(new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        Launcher.useOn(player, antenna);
        assertEquals("AntennaConfigScreen", screen());
        tap("Name");
        Minecraft.getInstance().type("Costa");
        // "+" adds the typed name as a network, which the screen then lists as "- Costa".
        tap("+");
        assertTrue(Launcher.screenText().contains("- Costa"));

        hold(phone());
        Launcher.useItem(player);
        assertEquals("PhoneScreen", screen());
        tap("Mobile network");
        assertTrue(Launcher.screenText().contains("Costa"), Launcher.screenText());

        // The phone screen is still open, so the list is only refreshed by searching again below.
        Launcher.breakBlock(player, antenna);
        tap("Search for networks");
        assertFalse(Launcher.screenText().contains("Costa"), Launcher.screenText());
    }

    @Test
    void pickedUpServerKeepsPasswordAndNetworksWhenPlacedAgain() {
        BlockPos antenna = new BlockPos(3, 64, 3);
        hold(new ItemStack(MobileNetworks.COPPER_ANTENNA_ITEM.get()));
        Launcher.place(player, antenna);
        hold(new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        Launcher.useOn(player, antenna);
        screen();
        tap("Name");
        Minecraft.getInstance().type("Costa");
        tap("+");
        // Closes the antenna screen so the next use reaches the Server block.
        Minecraft.getInstance().setScreen(null);

        BlockPos server = new BlockPos(-3, 64, 0);
        hold(new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        assertTrue(Launcher.place(player, server));
        // An empty hand makes useOn open the block's screen instead of placing anything.
        hold(ItemStack.EMPTY);
        Launcher.useOn(player, server);
        assertEquals("ServerPasswordScreen", screen());
        tap("Password");
        Minecraft.getInstance().type("clave");
        tap("Confirm");
        Minecraft.getInstance().type("clave");
        tap("Create");
        assertEquals("ServerAdminScreen", screen());
        tap("Link");
        // Unlike tap, this does not fail when no "+" is drawn; the Networks check below then
        // catches a missing link.
        Minecraft.getInstance().frameTexts().stream().filter(t -> t.text().equals("+")).findFirst()
                .ifPresent(t -> Minecraft.getInstance().click(t.x() + 3, t.y() + 4, 0));
        Launcher.tick(2);
        tap("Networks");
        assertTrue(Launcher.screenText().contains("Costa"), Launcher.screenText());

        tap("Pick up");
        // Pick up is tapped twice; only after both does the screen close and the block turn to
        // air.
        tap("Pick up");
        Launcher.tick(5);
        assertNull(Minecraft.getInstance().screen);
        assertSame(Blocks.AIR, player.serverLevel().getBlockState(server).getBlock());
        // The whole inventory is searched because the returned item need not land in the selected
        // slot; orElseThrow fails the test if no Server item came back.
        ItemStack packed = player.getInventory().items.stream()
                .filter(stack -> stack.is(MobileNetworks.SERVER_ITEM.get())).findFirst().orElseThrow();

        BlockPos moved = new BlockPos(0, 64, -4);
        hold(packed);
        assertTrue(Launcher.place(player, moved));
        hold(ItemStack.EMPTY);
        Launcher.useOn(player, moved);
        assertEquals("ServerPasswordScreen", screen());
        assertFalse(Launcher.screenText().contains("Confirm"), "the password was kept, so no setup");
        tap("Password");
        Minecraft.getInstance().type("clave");
        tap("Enter");
        assertEquals("ServerAdminScreen", screen());
        assertTrue(Launcher.screenText().contains("Costa"), Launcher.screenText());
    }
}
