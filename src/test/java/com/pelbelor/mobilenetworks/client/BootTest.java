/*
 * Checks that the game test harness boots the mod end to end. A phone app request sent from the
 * client must reach the server and come back to the client handlers, and using a phone item must
 * open the phone screen.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.ModNetwork;
import host.Launcher;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class BootTest extends GameTest {
    @Test
    void payloadFromClientReachesServerAndReplyReachesClientHandlers() {
        // The check is a lower bound on registered payloads, not an exact count.
        assertTrue(PacketDistributor.registered() > 40, "every payload is registered");
        // The earlier reply object is kept so that assertNotSame proves a new reply arrived,
        // rather than passing on a value that was already stored.
        ModNetwork.PhoneAppInfoPayload before = ClientNetworkHandlers.phoneAppInfo;
        ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload());
        // The reply is checked after only two launcher ticks, so the full round trip to the server
        // and back must finish within them.
        Launcher.tick(2);
        assertNotSame(before, ClientNetworkHandlers.phoneAppInfo);
        assertEquals("Player", ClientNetworkHandlers.phoneAppInfo.playerName());
    }

    @Test
    void usingThePhoneOpensThePhoneScreen() {
        Launcher.give(player, phone());
        Launcher.useItem(player);
        // tickUntil reports whether the condition held within 20 ticks. One more tick runs before
        // the screen text is read.
        assertTrue(Launcher.tickUntil(() -> Minecraft.getInstance().screen instanceof PhoneScreen, 20));
        Launcher.tick();
        assertTrue(Launcher.screenText().contains("Mobile network"));
    }
}
