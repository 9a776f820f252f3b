/*
 * Drives a live game client and server through the antenna, phone and server-block screens and
 * checks the saved network data, chat messages and packets that result. Screen input works by
 * finding drawn text and clicking it (find, tap, tapInRow), while other steps skip the screens and
 * send payloads straight to the server as if from a client (addNetwork, send). Most helpers tick
 * the game after acting, so each assertion sees the server's reply. The tests share the player
 * from GameTest and the data returned by MobileNetworkData.get for that player's level.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.AntennaKind;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;
import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PhoneAntennaServerTest extends GameTest {
    /**
     * The player's antenna spot; Bob's antenna goes at OTHER, six blocks along x, so both can
     * stand at the same time and both appear in one scan.
     */
    private static final BlockPos MINE = new BlockPos(3, 64, 3);
    private static final BlockPos OTHER = new BlockPos(-3, 64, 3);

    /**
     * Returns the first drawn text in frame order that matches the label, so a label that appears
     * twice resolves to the earlier one; on no match it fails and prints everything on screen.
     */
    private static GuiGraphics.Text find(String label) {
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts()) {
            // && binds tighter than ||, so the prefix test only runs when the label ends in "*":
            // "Join Ajena*" becomes the prefix "Join Ajena" and matches a longer button label that
            // starts with it.
            if (text.text().equals(label) || label.endsWith("*") && text.text().startsWith(label.substring(0, label.length() - 1))) {
                return text;
            }
        }
        throw new AssertionError("No text '" + label + "' on screen:\n" + Launcher.screenText());
    }

    /** Clicks the middle of the text that equals label (or starts with it, when label ends in *). */
    private static void tap(String label) {
        GuiGraphics.Text text = find(label);
        // Treats each character as about 6 pixels wide, so length * 3 is half the text width and y
        // + 4 is about mid-line: "Costa" drawn at (100, 50) is clicked at (115, 54).
        Minecraft.getInstance().click(text.x() + text.text().length() * 3, text.y() + 4, 0);
        // The two ticks let the click's effects be handled before the caller checks the screen or
        // the data.
        Launcher.tick(2);
    }

    /** Clicks the button labelled button on the same row as the text row. */
    private static void tapInRow(String row, String button) {
        // The button must be drawn within 6 pixels vertically of the row's text; otherwise
        // orElseThrow fails the test.
        int y = find(row).y();
        GuiGraphics.Text text = Minecraft.getInstance().frameTexts().stream()
                .filter(t -> t.text().equals(button) && Math.abs(t.y() - y) <= 6).findFirst().orElseThrow();
        // Only 3 pixels in, half of one character, because the buttons used here ("+", "-") are
        // single characters.
        Minecraft.getInstance().click(text.x() + 3, text.y() + 4, 0);
        Launcher.tick(2);
    }

    private static String screenText() {
        // One tick first, so the text read back is from a frame drawn after the last action.
        Launcher.tick();
        return Launcher.screenText();
    }

    private void hold(ItemStack stack) {
        // Replaces the item in the selected hotbar slot, so the next place, useOn or useItem call
        // acts with this stack.
        player.getInventory().items.set(player.getInventory().selected, stack);
    }

    /** The player places a copper antenna at MINE and opens it with the screwdriver. */
    private void openAntenna() {
        hold(new ItemStack(MobileNetworks.COPPER_ANTENNA_ITEM.get()));
        assertTrue(Launcher.place(player, MINE));
        hold(new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        // Using the screwdriver on the placed block is what opens the configuration screen checked
        // below.
        Launcher.useOn(player, MINE);
        Launcher.tick(2);
        assertInstanceOf(AntennaConfigScreen.class, Minecraft.getInstance().screen);
    }

    private void createNetwork(String name) {
        // Tapping "Name" focuses the text field so the typed name goes into it, and "+" submits it
        // as a new network.
        tap("Name");
        Minecraft.getInstance().type(name);
        tap("+");
    }

    /** Another player puts up an antenna carrying a network of their own. */
    private ServerPlayer otherWithNetwork(String name) {
        ServerPlayer bob = Launcher.join("Bob");
        // Bob's antenna is iron, and his network is added through a payload, not through his
        // screen.
        addNetwork(bob, OTHER, AntennaKind.IRON, name);
        return bob;
    }

    private void openNetworksPage() {
        hold(phone());
        Launcher.useItem(player);
        Launcher.tick(2);
        // Opens the phone's network list from the phone's first page.
        tap("Mobile network");
    }

    private MobileNetworkData data() {
        return MobileNetworkData.get(player.serverLevel());
    }

    private static boolean told(ServerPlayer target, String text) {
        // A substring match over every message the player has received so far; callers clear the
        // list when only later messages should count.
        return target.messages.stream().anyMatch(message -> message.getString().contains(text));
    }

    @Test
    void chatLineIsCancelledAndThePlayerIsTold() {
        ServerPlayer bob = Launcher.join("Bob");
        // The sender must get the notice, and neither Bob nor the sender may see the chat line
        // itself.
        Launcher.chat(player, "hola");
        assertTrue(told(player, "Chat is disabled"), player.messages.toString());
        assertFalse(told(bob, "hola"));
        assertFalse(told(player, "hola"));
    }

    @Test
    void phoneScansSelectsAfterCountdownDisconnectsAndReportsRegistrationError() {
        otherWithNetwork("Ajena");
        openAntenna();
        createNetwork("Costa");
        // The tier button cycles down one step per tap: 5G+ to 5G to 4G+, so Costa is then offered
        // at 4G+.
        tap("Signal: 5G+");
        tap("Signal: 5G");
        assertTrue(screenText().contains("Signal: 4G+"));

        openNetworksPage();
        String page = screenText();
        assertTrue(page.contains("Costa") && page.contains("4G+") && page.contains("Ajena"), page);
        // Before any selection, a network in reach still gives emergency-only status.
        assertEquals("Emergency calls only", ClientNetworkHandlers.status, "a network the player is not on is in reach");

        tap("Costa");
        assertTrue(screenText().contains("Connecting to Costa via 4G+..."));
        // Selecting starts a countdown; the client's selected id stays empty until the tier's
        // connection time has passed.
        assertEquals("", ClientNetworkHandlers.selectedNetworkId);
        // Two extra ticks on top of the connection time leave room for the server's reply.
        Launcher.tick(SignalTier.FOUR_G_PLUS.connectionTicks() + 2);
        assertEquals("Costa", ClientNetworkHandlers.selectedNetworkName);
        assertEquals("Connected to Costa (4G+)", ClientNetworkHandlers.status);
        assertEquals(SignalTier.FOUR_G_PLUS, ClientNetworkHandlers.statusTier);
        assertEquals(4, ClientNetworkHandlers.statusBars);
        assertTrue(screenText().contains("4G+ ・ Costa"));

        tap("Disconnect");
        // Disconnecting clears the selection on both the client and the server data.
        assertEquals("", ClientNetworkHandlers.selectedNetworkId);
        assertEquals("", data().selectedNetworkId(player));

        // A network the player is not allowed on: a slow attempt, then the registration error.
        tap("Ajena");
        // Fifty ticks cover the slow attempt on a network the player has no access to, after which
        // the error notification is expected.
        Launcher.tick(50);
        assertEquals("", ClientNetworkHandlers.selectedNetworkId);
        assertTrue(ClientNetworkHandlers.notifications.stream().anyMatch(n ->
                n.text().equals("Could not register on the network (Ajena). Please try again later.")), ClientNetworkHandlers.notifications.toString());
    }

    @Test
    void antennaCreatesLinksCyclesTierAndSwitchesPower() {
        otherWithNetwork("Ajena");
        openAntenna();
        // Tapping "+" with the name field empty must leave the antenna with no networks.
        tap("+");
        assertTrue(screenText().contains("None"), "a blank name creates nothing");
        createNetwork("Costa");
        assertTrue(screenText().contains("- Costa"));

        // The join button's label continues after the network name, so the "*" prefix form is
        // needed.
        tap("Join Ajena*");
        String text = screenText();
        assertTrue(text.contains("- Ajena") && !text.contains("Join Ajena"), text);

        tap("Signal: 5G+");
        assertTrue(screenText().contains("Signal: 5G"));
        // The power button shows the current state: "ON" switches the antenna off, and the button
        // then reads "OFF".
        tap("ON");
        assertTrue(screenText().contains("Antenna switched off"));
        tap("OFF");
        assertTrue(screenText().contains("ON"));
        assertFalse(screenText().contains("Antenna switched off"));
    }

    @Test
    void usersScreenAllowsRevokesRenamesSetsTierAndUnlinks() {
        ServerPlayer bob = Launcher.join("Bob");
        Launcher.give(bob, phone());
        openAntenna();
        createNetwork("Costa");
        // The id of the network just created, read from the last antenna payload the client
        // received.
        String costa = ClientNetworkHandlers.lastAntennaPayload.ownNetworks().getFirst().id();
        tap("Cfg");
        assertInstanceOf(NetworkUsersScreen.class, Minecraft.getInstance().screen);

        // "+" on Bob's row grants him access; his selection is then sent as though from his own
        // phone.
        tapInRow("Bob", "+");
        PacketDistributor.receiveFromClient(bob, new ModNetwork.SelectNetworkPayload(costa));
        Launcher.tick(2);
        assertEquals(costa, data().selectedNetworkId(bob));

        // Revoking access also drops Bob's current selection, and he is told both in chat and
        // through a client message payload.
        tapInRow("Bob", "-");
        assertEquals("", data().selectedNetworkId(bob));
        assertTrue(told(bob, "Selected network (Costa) unavailable."), bob.messages.toString());
        assertTrue(bob.sent.stream().anyMatch(p -> p instanceof ModNetwork.MessageClientPayload m
                && m.text().equals("Red seleccionada (Costa) no disponible.")));
        assertTrue(screenText().contains("Bob"));

        tap("Costa");
        // End followed by five backspaces deletes the five letters of "Costa" before the new name
        // is typed.
        Minecraft.getInstance().key(GLFW.GLFW_KEY_END);
        for (int i = 0; i < 5; i++) Minecraft.getInstance().key(GLFW.GLFW_KEY_BACKSPACE);
        Minecraft.getInstance().type("Bahia");
        tap("OK");
        assertEquals("Bahia", data().networkName(costa).orElseThrow());
        // The per-network strength button cycles too: from 5G+ one tap gives 5G, which the server
        // reports for the network at MINE.
        tap("Strength: 5G+");
        assertTrue(screenText().contains("Strength: 5G"), Launcher.screenText());
        assertEquals(SignalTier.FIVE_G, data().networkTierFor(player.serverLevel(), MINE, costa).orElseThrow());

        // Unlinking the only network returns to the antenna screen, which then lists none.
        tap("Unlink");
        assertInstanceOf(AntennaConfigScreen.class, Minecraft.getInstance().screen);
        assertTrue(screenText().contains("None"));
    }

    @Test
    void serverPasswordIsSetCheckedAndOpensTheAdminScreen() {
        BlockPos server = new BlockPos(-3, 64, 0);
        hold(new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        Launcher.place(player, server);
        hold(ItemStack.EMPTY);
        Launcher.useOn(player, server);
        Launcher.tick(2);
        assertTrue(screenText().contains("Create password"));

        tap("Password");
        Minecraft.getInstance().type("uno");
        // Mismatched entries ("uno" against "dos") must be refused and bring the setup screen
        // back.
        tap("Confirm");
        Minecraft.getInstance().type("dos");
        tap("Create");
        assertTrue(told(player, "does not match or is empty"), player.messages.toString());
        assertTrue(screenText().contains("Confirm"), "the setup screen again");
        player.messages.clear();
        // Pressing Create again with nothing typed is refused with the same message, as a blank
        // password.
        tap("Create");
        assertTrue(told(player, "does not match or is empty"), "a blank password");
        tap("Password");
        Minecraft.getInstance().type("clave");
        tap("Confirm");
        Minecraft.getInstance().type("clave");
        tap("Create");
        assertInstanceOf(ServerAdminScreen.class, Minecraft.getInstance().screen);

        // Once a password exists, using the block again opens the password entry screen, not the
        // setup screen.
        Minecraft.getInstance().setScreen(null);
        Launcher.useOn(player, server);
        Launcher.tick(2);
        String entry = screenText();
        assertTrue(entry.contains("Protected server") && !entry.contains("Confirm"), entry);
        tap("Password");
        Minecraft.getInstance().type("mala");
        // Enter submits the field just as the button does; a wrong password keeps the entry screen
        // open.
        Minecraft.getInstance().key(GLFW.GLFW_KEY_ENTER);
        Launcher.tick(2);
        assertTrue(told(player, "Incorrect password."));
        assertInstanceOf(ServerPasswordScreen.class, Minecraft.getInstance().screen);
        tap("Password");
        Minecraft.getInstance().type("clave");
        tap("Enter");
        assertInstanceOf(ServerAdminScreen.class, Minecraft.getInstance().screen);
    }

    /** What the player's scan shows of the network at block (x, y, z), or null. */
    private MobileNetworkData.ScanResult scanAt(String networkId, int x, int y, int z) {
        // Stands the player in the middle of the block; the result is null when the scan does not
        // list that network.
        Launcher.move(player, x + 0.5, y, z + 0.5);
        return data().scan(player).stream().filter(r -> r.id().equals(networkId)).findFirst().orElse(null);
    }

    private String addNetwork(ServerPlayer owner, BlockPos pos, AntennaKind kind, String name) {
        Block block = (kind == AntennaKind.COPPER ? MobileNetworks.COPPER_ANTENNA : MobileNetworks.IRON_ANTENNA).get();
        // Places the block directly, with flag 3 so neighbours and clients are updated, instead of
        // going through item placement.
        owner.serverLevel().setBlock(pos, block.defaultBlockState(), 3);
        PacketDistributor.receiveFromClient(owner, new ModNetwork.AntennaActionPayload(pos, ModNetwork.ANTENNA_ADD_NETWORK, name));
        Launcher.tick(2);
        // Looks the new network up by name, so with duplicate names the first one listed is
        // returned; it fails if the add was ignored.
        return data().configFor(owner.serverLevel(), pos, kind).ownNetworks().stream()
                .filter(n -> n.name().equals(name)).findFirst().orElseThrow().id();
    }

    private MobileNetworkData.AntennaConfig config() {
        return data().configFor(player.serverLevel(), MINE, AntennaKind.COPPER);
    }

    private void send(ServerPlayer from, ModNetwork.NetworkPayload payload) {
        // Handled as if it arrived from that player's client, then two ticks so the server has
        // applied it before the next check.
        PacketDistributor.receiveFromClient(from, payload);
        Launcher.tick(2);
    }

    @Test
    void coverageAndTiersComeFromTheAntennas() {
        String copper = addNetwork(player, MINE, AntennaKind.COPPER, "Costa");
        String iron = addNetwork(player, new BlockPos(3, 64, -3), AntennaKind.IRON, "Hierro");
        // x = 10 is 7 blocks from MINE, close enough for the top tier and 4 bars.
        MobileNetworkData.ScanResult near = scanAt(copper, 10, 64, 3);
        assertEquals(SignalTier.FIVE_G_PLUS, near.tier());
        assertEquals(4, near.bars());
        // 100 blocks away: copper reaches 4G with 3 bars, iron (twice the range) still 5G.
        MobileNetworkData.ScanResult far = scanAt(copper, 103, 64, 3);
        assertEquals(SignalTier.FOUR_G, far.tier());
        assertEquals(3, far.bars());
        assertEquals(SignalTier.FIVE_G, scanAt(iron, 103, 64, 3).tier());
        // Underground: rock in the way and depth lower the tier.
        assertEquals(SignalTier.TWO_G, scanAt(copper, 3, 40, 3).tier());
        // Past the E range only emergency calls are left, and the network cannot be chosen there.
        assertNull(scanAt(copper, 273, 64, 3));
        // At 270 blocks the network is gone from the scan, but emergency service remains and
        // selecting the network is refused.
        assertTrue(data().hasEmergencyService(player));
        assertFalse(data().selectNetwork(player, copper));
        // At 327 blocks even emergency service is gone.
        assertNull(scanAt(copper, 330, 64, 3));
        assertFalse(data().hasEmergencyService(player));

        // The antenna's maximum tier caps its networks; a network's own tier is combined with it,
        // and a network tier above the maximum lifts the maximum.
        Launcher.move(player, 0.5, 64, 0.5);
        // Caps the antenna at LTE, which then limits Costa's tier near the antenna.
        send(player, new ModNetwork.AntennaActionPayload(MINE, ModNetwork.ANTENNA_SET_TIER, "LTE"));
        assertEquals(SignalTier.LTE, scanAt(copper, 10, 64, 3).tier());
        // A network tier below the cap wins (3G); FIVE_G, being above LTE, raises the antenna's
        // maximum to 5G instead.
        send(player, new ModNetwork.NetworkConfigActionPayload(MINE, copper, ModNetwork.NETWORK_SET_TIER, "THREE_G", false));
        assertEquals(SignalTier.THREE_G, scanAt(copper, 10, 64, 3).tier());
        send(player, new ModNetwork.NetworkConfigActionPayload(MINE, copper, ModNetwork.NETWORK_SET_TIER, "FIVE_G", false));
        assertEquals(SignalTier.FIVE_G, scanAt(copper, 10, 64, 3).tier());
        assertEquals(SignalTier.FIVE_G, config().maxTier());

        // A switched-off antenna gives no coverage and detects nothing.
        send(player, new ModNetwork.AntennaActionPayload(MINE, ModNetwork.ANTENNA_SET_POWER, "false"));
        // A switched-off antenna gives no coverage, and its list of detected networks is empty.
        assertNull(scanAt(copper, 10, 64, 3));
        assertTrue(config().detectedNetworks().isEmpty());
    }

    @Test
    void antennaAndServerActionsNeedReachAndPermission() {
        ServerPlayer bob = Launcher.join("Bob");
        String costa = addNetwork(player, MINE, AntennaKind.COPPER, "Costa");
        // Too far (more than 16 blocks): ignored. A blank name: ignored.
        Launcher.move(bob, 40.5, 64, 0.5);
        // Bob at (40.5, 0.5) is about 37 blocks from MINE, beyond reach; the name made only of
        // spaces is ignored as well, leaving Costa as the only network.
        send(bob, new ModNetwork.AntennaActionPayload(MINE, ModNetwork.ANTENNA_ADD_NETWORK, "Lejos"));
        Launcher.move(bob, 0.5, 64, 0.5);
        send(bob, new ModNetwork.AntennaActionPayload(MINE, ModNetwork.ANTENNA_ADD_NETWORK, "   "));
        assertEquals(1, config().ownNetworks().size());

        // A server takes control of the network: the antenna is then managed only by administrators.
        BlockPos server = new BlockPos(-3, 64, 0);
        player.serverLevel().setBlock(server, MobileNetworks.SERVER.get().defaultBlockState(), 3);
        // The true flag means setup; the matching passwords create the server's password before
        // the network is linked to it.
        send(player, new ModNetwork.ServerPasswordPayload(server, true, "clave", "clave"));
        send(player, new ModNetwork.ServerNetworkActionPayload(server, costa, ModNetwork.SERVER_LINK_NETWORK, ""));
        assertTrue(data().serverControlsNetwork(player.serverLevel(), server, costa));
        // Cleared, so only packets sent after this point count in the check below.
        bob.sent.clear();
        bob.getInventory().items.set(0, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        Launcher.useOn(bob, MINE);
        send(bob, new ModNetwork.AntennaActionPayload(MINE, ModNetwork.ANTENNA_SET_POWER, "false"));
        send(bob, new ModNetwork.NetworkUsersRequestPayload(MINE, costa));
        assertTrue(told(bob, "This antenna is managed from a server."));
        // Bob gets no screen packets, and his power-off request leaves the antenna powered.
        assertTrue(bob.sent.stream().noneMatch(p -> p instanceof ModNetwork.OpenAntennaPayload || p instanceof ModNetwork.OpenUsersPayload), bob.sent.toString());
        assertTrue(config().powered());
        // Bob's own Server block does not let him make himself an administrator; only server
        // operators change the role.
        BlockPos own = new BlockPos(0, 64, -3);
        bob.serverLevel().setBlock(own, MobileNetworks.SERVER.get().defaultBlockState(), 3);
        send(bob, new ModNetwork.ServerPasswordPayload(own, true, "mia", "mia"));
        // Neither the role payload nor the billing request with administrator:true makes Bob an
        // administrator through his own server.
        send(bob, new ModNetwork.ServerPlayerRolePayload(own, bob.getUUID(), true));
        send(bob, new BillingNetwork.BillingRequestPayload("{request:1,pos:" + own.asLong()
                + ",action:'PLAYER',network:'',player:'',revision:0,data:{administrator:true}}"));
        assertFalse(data().isAdministrator(bob.getUUID()));
        // Set directly in the data, after which the screwdriver opens the antenna screen for Bob.
        data().setPlayerAdministrator(bob.getUUID(), true);
        Launcher.useOn(bob, MINE);
        Launcher.tick(2);
        assertTrue(bob.sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenAntennaPayload));

        // The server: setting up again does not replace the password, and nothing is managed
        // before the right password is entered.
        send(bob, new ModNetwork.ServerPasswordPayload(server, true, "otra", "otra"));
        // A second setup does not change the password; "clave" is still accepted.
        assertTrue(data().checkServerPassword(player.serverLevel(), server, "clave"));
        // Unlinking before a password is entered, or after the wrong one ("otra"), leaves the
        // server in control.
        send(bob, new ModNetwork.ServerNetworkActionPayload(server, costa, ModNetwork.SERVER_UNLINK_NETWORK, ""));
        send(bob, new ModNetwork.ServerPasswordPayload(server, false, "otra", "otra"));
        send(bob, new ModNetwork.ServerNetworkActionPayload(server, costa, ModNetwork.SERVER_UNLINK_NETWORK, ""));
        assertTrue(data().serverControlsNetwork(player.serverLevel(), server, costa));
        // The password is accepted with spaces around it, which opens the server screen; after
        // that Bob's unlink request succeeds.
        send(bob, new ModNetwork.ServerPasswordPayload(server, false, " clave ", " clave "));
        assertTrue(bob.sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenServerPayload));
        send(bob, new ModNetwork.ServerNetworkActionPayload(server, costa, ModNetwork.SERVER_UNLINK_NETWORK, ""));
        assertFalse(data().serverControlsNetwork(player.serverLevel(), server, costa));
    }
}
