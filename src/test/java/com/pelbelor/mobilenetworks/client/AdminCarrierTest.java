/*
 * Exercises the Server administration screens, the operator phone app, billing and messaging
 * against a running game. network places an iron antenna and a password-protected Server and
 * returns the network id. carrier builds on it with operator settings, a primary line and two
 * plans. Billing calls go through BillingClient (query) or are injected as another player's
 * packets (request), and each reply is checked through its error text, where an empty string means
 * success. Player-sent payloads are handed to the server with PacketDistributor.receiveFromClient,
 * and the packets a player was sent are read back from its sent list.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.billing.BillingModel;
import host.Launcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class AdminCarrierTest extends GameTest {
    /**
     * Both blocks sit a few blocks from the player so they stay within reach for placing and
     * using.
     */
    static final BlockPos ANTENNA = new BlockPos(2, 64, 2), SERVER = new BlockPos(4, 64, 4);

    /** An iron antenna carrying a powered network, and an unlocked Server block; returns the network id. */
    private String network(String name) {
        Launcher.give(player, new ItemStack(MobileNetworks.IRON_ANTENNA_ITEM.get()));
        Launcher.place(player, ANTENNA);
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANTENNA, 0, name));
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANTENNA, 3, "true"));
        player.getInventory().setItem(0, new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        Launcher.place(player, SERVER);
        // Clears the slot so the Server item is not left in hand for later steps.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // The same password is given twice, as password and confirmation.
        ModNetwork.sendToServer(new ModNetwork.ServerPasswordPayload(SERVER, true, "pw", "pw"));
        // Two ticks let the client-sent payloads be applied on the server before the data is read.
        Launcher.tick(2);
        // Finds the id by name among the networks the Server can see; orElseThrow fails the test
        // if the antenna's network is not offered.
        return data().availableServerNetworks(Launcher.server.overworld(), SERVER).stream().filter(n -> n.name().equals(name)).findFirst().orElseThrow().id();
    }

    private MobileNetworkData data() {
        return MobileNetworkData.get(Launcher.server.overworld());
    }

    /** Clicks the first on-screen text that equals label exactly. */
    private static void press(String label) {
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts()) {
            if (text.text().equals(label)) {
                // Clicking 2 px past the left edge hits any label regardless of its width, unlike
                // centred clicks; three ticks allow the resulting request to round-trip.
                Minecraft.getInstance().click(text.x() + 2, text.y() + 4, 0);
                Launcher.tick(3);
                return;
            }
        }
        throw new AssertionError("No text '" + label + "' on screen:\n" + Launcher.screenText());
    }

    /** Focuses the box under the label drawn 13 px above it, replaces its text and ticks. */
    private static void fill(String label, String value) {
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts()) {
            if (text.text().equals(label)) {
                // x + 4 and y + 20 land inside the box drawn below the label.
                Minecraft.getInstance().click(text.x() + 4, text.y() + 20, 0);
                Minecraft.getInstance().key(GLFW.GLFW_KEY_END);
                // Forty backspaces clear at most 40 characters, so a longer previous value would
                // leave a prefix behind.
                for (int i = 0; i < 40; i++) Minecraft.getInstance().key(GLFW.GLFW_KEY_BACKSPACE);
                Minecraft.getInstance().type(value);
                Launcher.tick();
                return;
            }
        }
        throw new AssertionError("No field '" + label + "' on screen:\n" + Launcher.screenText());
    }

    /** SMS storage answers from its own thread, so waiting for it takes real time. */
    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        // Always true, so !sleep() inside a condition only adds a pause and never changes the
        // result.
        return true;
    }

    private boolean controls(String id) {
        return data().serverControlsNetwork(Launcher.server.overworld(), SERVER, id);
    }

    @Test
    void serverAdminScreenLinksNetworksAndSavesOperatorPlansPlayersPeriodAndDeletes() {
        // Bob joins first so he is listed on the People and Players pages.
        ServerPlayer bob = Launcher.join("Bob");
        String id = network("Net");
        // Makes the local player an administrator directly in the world data.
        data().setPlayerAdministrator(player.getUUID(), true);
        press("Link");
        press("+");
        assertTrue(controls(id));
        press("Networks");
        press("-");
        // The "-" on the Networks page unlinks again, so the link is re-added next.
        assertFalse(controls(id));
        press("Link");
        press("+");
        press("Networks");
        press(">");
        fill("Network name", "Tel");
        fill("Operator app name", "TelApp");
        press("5G+");
        // Toggling the switch off is why the saved record below has enabled set to false.
        press("Network enabled");
        press("Billing");
        // "3" becomes this operator's cycleDays, checked below.
        fill("Minecraft days (0 = default)", "3");
        press("People");
        press("Bob");
        press("Player");
        press("Admin");
        press("Save");
        // Expected after Save: name Tel, app TelApp, tier FIVE_G, enabled false.
        assertEquals(new MobileNetworkData.ServerNetwork(id, "Tel", "TelApp", SignalTier.FIVE_G, false), data().serverNetwork(id).orElseThrow());
        BillingModel.Operator op = data().billing().operator(id);
        // Beneficiaries are stored as UUID strings, Bob first, then the local player.
        assertEquals(List.of(bob.getUUID().toString(), player.getUUID().toString()), op.beneficiaries);
        assertEquals(player.getUUID().toString(), op.administrator);
        assertEquals(3, op.cycleDays);
        press("Plans");
        press("+");
        fill("Title", "Basic");
        press("Save");
        // The plan is read through the same op reference taken before, so the check sees the saved
        // plan there.
        assertEquals("Basic", op.plans.values().iterator().next().title());
        press(">");
        press("Delete plan");
        press("Delete");
        assertTrue(op.plans.isEmpty());
        Launcher.tick(100); // a player may send 20 billing requests per 100 ticks
        press("<");
        press("Players");
        press(">");
        press("Blocked v");
        press("[ ] Roaming");
        // The access dropdown item "[ ] Roaming" gives Bob roaming access to this network.
        assertEquals(BillingModel.Access.ROAMING, data().billing().access(bob.getUUID(), id, true));
        press("Roaming");
        press("5G+ >");
        press("Maximum signal: 5G+");
        press("Save");
        // Bob's roaming entry for this network records the 5G+ signal cap.
        assertEquals(SignalTier.FIVE_G, data().billing().line(bob.getUUID()).roaming.get(id).tier());
        press("Player");
        fill("Phone number", "123");
        press("Administrator");
        press("Save");
        // Bob's player page sets his phone number and administrator flag in one save.
        assertEquals("123", data().phoneNumber(bob.getUUID()));
        assertTrue(data().isAdministrator(bob.getUUID()));
        Launcher.tick(100);
        press("<");
        press("Billing");
        fill("Default period (Minecraft days)", "7");
        press("Save");
        // The default period is global, stored on billing() rather than on the operator.
        assertEquals(7, data().billing().cycleDays);
        press("Networks");
        press("Send SMS");
        clickText("Send SMS");
        clickText("Create profile");
        fill("Profile name", "Bills");
        clickText("Save profile");
        // Each check pauses 20 ms through sleep, so the 100 ticks also give the storage thread
        // real time to save the profile.
        assertTrue(Launcher.tickUntil(() -> !Launcher.screenText().contains("Save profile") || !sleep(), 100));
        Minecraft.getInstance().key(GLFW.GLFW_KEY_ESCAPE); // back to the inbox, then to the Server
        Minecraft.getInstance().key(GLFW.GLFW_KEY_ESCAPE);
        Launcher.tick();
        press(">");
        press("SMS");
        press("SMS on payment failure");
        // The profile list comes from the storage thread; until it arrives the button has nothing to pick.
        assertTrue(waitFor(() -> {
            // Clicks again only while the profile is missing, so the dropdown is not closed once
            // it lists it.
            if (!Launcher.screenText().contains("Bills")) press("Select profile");
            return Launcher.screenText().contains("Bills");
        }));
        fill("Payment failure message", "Pay up");
        press("Save");
        assertTrue(op.failureSms);
        assertEquals("Pay up", op.smsText);
        assertFalse(op.smsProfile.isEmpty());
        press("Network");
        press("Delete network");
        Minecraft.getInstance().type("delet");
        // "delet" does not match the required word, so the network must still exist.
        press("Delete");
        assertTrue(data().serverNetwork(id).isPresent());
        Minecraft.getInstance().type("e");
        // With the final "e" the typed word is "delete" and the network is removed.
        press("Delete");
        assertTrue(data().serverNetwork(id).isEmpty());
        // The delete leaves the admin screen open rather than closing it.
        assertInstanceOf(ServerAdminScreen.class, Minecraft.getInstance().screen);
        // The player screen shows an unlimited plan as an empty box; Done keeps it unlimited.
        var level = Launcher.server.overworld();
        // Opens the player screen directly from a payload built from Bob's registered entry and
        // his current message and call plans.
        Minecraft.getInstance().setScreen(new ServerPlayerScreen(new ModNetwork.OpenServerPlayerPayload(SERVER,
                data().registeredPlayers().stream().filter(p -> p.id().equals(bob.getUUID())).findFirst().orElseThrow(),
                List.of(), data().playerPlan(level, bob.getUUID()), data().callPlan(level, bob.getUUID()))));
        Launcher.tick();
        press("Done");
        assertTrue(data().playerPlan(level, bob.getUUID()).unlimited());
    }

    /** Sends a billing request from the local client as the Server screens do, and ticks until it is answered. */
    private static BillingNetwork.View query(long pos, String action, String network, String target, long revision, String json) {
        // A one-element array lets the callback lambda store the reply.
        BillingNetwork.View[] reply = new BillingNetwork.View[1];
        BillingClient.query(pos, action, network, target, revision, BillingNetwork.JSON.fromJson(json, JsonObject.class), r -> reply[0] = r);
        // Fails if no reply arrives within 20 ticks.
        assertTrue(Launcher.tickUntil(() -> reply[0] != null, 20));
        return reply[0];
    }

    /**
     * The network with app name TelApp, linked to the Server; the local player is its primary
     * subscriber and only beneficiary and has it selected. Plans: Basic for 3 iron, Premium for 5.
     */
    private String carrier() {
        String id = network("Net");
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SERVER, id, 5, ""));
        // Two ticks apply the action before the billing queries below run.
        Launcher.tick(2);
        String me = player.getUUID().toString();
        long s = SERVER.asLong();
        // Revision 0 is passed for the first operator save.
        assertEquals("", query(s, "SAVE_OPERATOR", id, "", 0, "{appName:'TelApp',cycleDays:0,beneficiaries:['" + me + "'],smsText:''}").error());
        // Passes Bob-free line revision of the local player, read fresh, and sets that player's
        // access to PRIMARY.
        assertEquals("", query(s, "ACCESS", id, me, data().billing().line(player.getUUID()).revision, "{access:PRIMARY}").error());
        plan(id, "00000000-0000-0000-0000-000000000001", "Basic", 3);
        plan(id, "00000000-0000-0000-0000-000000000002", "Premium", 5);
        ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(id));
        Launcher.tick(2);
        return id;
    }

    private void plan(String network, String id, String title, int iron) {
        // The operator revision is read anew at each call, so the second plan is not sent with an
        // older value; price is the given iron, 10 messages, minutes -1.
        assertEquals("", query(SERVER.asLong(), "SAVE_PLAN", network, "", data().billing().operator(network).revision, "{id:'" + id + "',title:'" + title
                + "',description:'',price:[{material:IRON,quantity:" + iron + "}],messages:10,minutes:-1,tier:FIVE_G,included:[]}").error());
    }

    /** Opens the phone from the inventory and taps the home app with that label. */
    private void openApp(String label) {
        Launcher.useItem(player);
        // Ticks before and after the tap let the phone screen open and the app load.
        Launcher.tick(3);
        clickText(label);
        Launcher.tick(3);
    }

    private int iron() {
        int count = 0;
        // Sums iron across all inventory stacks, so split stacks are counted together.
        for (ItemStack stack : player.getInventory().items) if (stack.is(Items.IRON_INGOT)) count += stack.getCount();
        return count;
    }

    @Test
    void carrierAppSubscribesSwitchesRenewsSuspendsAndWithdraws() {
        String id = carrier();
        Launcher.give(player, phone());
        openApp("TelApp");
        String number = data().phoneNumber(player.getUUID());
        // The phone number and "No contracted plan" are drawn on consecutive lines.
        assertTrue(Launcher.screenText().contains(number + "\nNo contracted plan"));
        press("View plans");
        press("Subscribe");
        press("Continue");
        // With no iron the subscription is refused and nothing is taken.
        assertTrue(Launcher.screenText().contains("You do not have enough"));
        // Three ingots match Basic's price exactly.
        Launcher.give(player, new ItemStack(Items.IRON_INGOT, 3));
        press("Subscribe");
        press("Continue");
        assertTrue(Launcher.screenText().contains("Contracted"));
        // All 3 ingots are spent, so none remain.
        assertEquals(0, iron());
        // Kept to read the renewal time used below.
        BillingModel.Subscription sub = data().billing().line(player.getUUID()).subscription;
        assertEquals("Basic", data().billing().current(player.getUUID()).title());
        press("v");
        press("Subscribe");
        press("Continue");
        // Choosing Premium while Basic runs is queued until renewal, shown as "Pending renewal".
        assertTrue(Launcher.screenText().contains("Pending renewal"));
        Launcher.give(player, new ItemStack(Items.IRON_INGOT, 5));
        // Jumping the day time to the renewal moment and ticking lets renewal run, paying
        // Premium's 5 ingots.
        Launcher.server.overworld().setDayTime(sub.renewal);
        Launcher.tick(20);
        assertEquals("Premium", data().billing().current(player.getUUID()).title());
        assertEquals(0, iron());
        openApp("TelApp");
        assertTrue(Launcher.screenText().contains("Premium\nMessages remaining"));
        // No iron is left, so this next renewal cannot be paid and the line is suspended.
        Launcher.server.overworld().setDayTime(data().billing().line(player.getUUID()).subscription.renewal);
        Launcher.tick(20);
        assertTrue(data().billing().line(player.getUUID()).subscription.suspended);
        // The player gets a chat message containing "unavailable".
        assertTrue(player.messages.getLast().getString().contains("unavailable"));
        openApp("TelApp");
        assertTrue(Launcher.screenText().contains("Line suspended"));
        openApp("Income");
        // Income holds 3 + 5 = 8 iron from both payments.
        assertTrue(Launcher.screenText().contains("Iron\n8"));
        press("Withdraw materials");
        // Withdrawing moves all 8 ingots into the inventory and the income to 0.
        assertEquals(8, iron());
        assertTrue(Launcher.screenText().contains("Iron\n0"));
    }

    /** Another player holding a phone, allowed on the network and with it selected. */
    private ServerPlayer subscriber(String name, String network) {
        ServerPlayer other = Launcher.join(name);
        Launcher.give(other, phone());
        // The local client allows the other player on the network at ANTENNA.
        ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(ANTENNA, network, other.getUUID(), true));
        Launcher.tick(2);
        // Injects the other player's network choice as if sent from its own client.
        PacketDistributor.receiveFromClient(other, new ModNetwork.SelectNetworkPayload(network));
        Launcher.tick(2);
        return other;
    }

    private static List<String> received(ServerPlayer player) {
        // Turns each message packet sent to player into "sender: text" for easy matching.
        return player.sent.stream().filter(p -> p instanceof ModNetwork.MessageClientPayload)
                .map(p -> ((ModNetwork.MessageClientPayload) p).sender() + ": " + ((ModNetwork.MessageClientPayload) p).text()).toList();
    }

    @Test
    void groupChatArrivesAfterTheTierDelayAndSosTellsOthersWhere() {
        String id = network("Net");
        // Sets the antenna to 4G+, whose delay the loop below relies on.
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANTENNA, 2, "FOUR_G_PLUS"));
        ServerPlayer bob = subscriber("Bob", id);
        ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(id));
        Launcher.give(player, phone());
        openApp("Messages");
        clickText("Group chat");
        // 4G+ delays a message by 8 ticks and drops 1 in 100 for bad signal; a dropped one is sent again.
        clickText("Write a message");
        // At most three attempts; the loop stops as soon as Bob has the message.
        for (int attempt = 0; attempt < 3 && !received(bob).contains("Player: hello"); attempt++) {
            Minecraft.getInstance().type("hello");
            Minecraft.getInstance().key(GLFW.GLFW_KEY_ENTER);
            Launcher.tick(2);
            // Two ticks in, the message is still in flight and not yet delivered.
            assertTrue(Launcher.screenText().contains("Sending via 4G+"));
            assertFalse(received(bob).contains("Player: hello"));
            // Eight more ticks make 10 per attempt, past the 8-tick delay.
            Launcher.tick(8);
        }
        assertTrue(received(bob).contains("Player: hello"));
        assertTrue(Launcher.screenText().contains("hello"));
        // Takes the local player off the network before the SOS.
        ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(ANTENNA, id, player.getUUID(), false));
        Launcher.tick(3);
        openApp("Messages");
        clickText("Group chat");
        // reversed picks the last drawn SOS text if several are shown.
        GuiGraphics.Text sos = Minecraft.getInstance().frameTexts().reversed().stream().filter(t -> t.text().equals("SOS")).findFirst().orElseThrow();
        Minecraft.getInstance().click(sos.x() + 2, sos.y() + 4, 0);
        Launcher.tick(2);
        // The SOS names the sender, block coordinates and dimension.
        assertEquals("SOS: Player is asking for help at X 0, Y 64, Z 0 (minecraft:overworld)", received(bob).getLast());
    }

    @Test
    void phoneAppInfoGivesTheOperatorAppNameAndMessageQuota() {
        carrier();
        Launcher.give(player, phone());
        Launcher.give(player, new ItemStack(Items.IRON_INGOT, 3));
        // Subscribes from the phone using the revision of the player's selected network's
        // operator.
        assertEquals("", query(BillingNetwork.PHONE, "SUBSCRIBE", "", "", data().billing().operator(data().selectedNetworkId(player)).revision, "{id:'00000000-0000-0000-0000-000000000001'}").error());
        // One message uses one of Basic's 10, leaving 9.
        ModNetwork.sendToServer(new ModNetwork.SendMessagePayload("hi"));
        ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload());
        Launcher.tick(3);
        // Expected info: app name, player name, 9 of 10 messages left and two flags.
        assertEquals(new ModNetwork.PhoneAppInfoPayload("TelApp", "Player", 9, 10, false, true), ClientNetworkHandlers.phoneAppInfo);
        openApp("TelApp");
        assertTrue(Launcher.screenText().startsWith("TelApp\n"));
        assertTrue(Launcher.screenText().contains("Messages remaining\n9"));
    }

    @Test
    void serverAdminRefusesStaleRevisionsBadPeriodsDuplicateNumbersAndUntypedDeletes() {
        ServerPlayer bob = Launcher.join("Bob");
        String id = network("Net");
        press("Link");
        press("+");
        press("Networks");
        press(">");
        // Bumping the revision makes the screen's copy stale, so the save below must be refused.
        data().billing().operator(id).revision++; // another admin saved meanwhile
        fill("Network name", "Tel");
        press("Save");
        assertTrue(Launcher.screenText().contains("Settings changed. Refresh before saving."));
        assertEquals("Net", data().networkName(id).orElseThrow());
        press("<");
        press("Billing");
        // 0 and 3651 lie just outside the allowed 1-3650.
        for (String days : List.of("0", "3651")) {
            fill("Default period (Minecraft days)", days);
            press("Save");
            assertTrue(Launcher.screenText().contains("Billing period must be 1-3650 Minecraft days."));
        }
        // The refused saves leave the default of 1 in place.
        assertEquals(1, data().billing().cycleDays);
        // Waits out the billing rate-limit window before more requests.
        Launcher.tick(100);
        press("Players");
        press(">");
        press("Player");
        // Giving Bob the local player's number makes it a duplicate.
        fill("Phone number", data().phoneNumber(player.getUUID()));
        press("Save");
        assertTrue(Launcher.screenText().contains("Use a unique phone number of up to nine digits."));
        assertNotEquals(data().phoneNumber(player.getUUID()), data().phoneNumber(bob.getUUID()));
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SERVER, id, 7, "DELETE"));
        Launcher.tick(2);
        // The network still existing shows this delete request was refused.
        assertTrue(data().serverNetwork(id).isPresent());
    }

    /** Hands the server a billing request as Bob's client would send it and returns the reply. */
    private static BillingNetwork.View request(ServerPlayer bob, long pos, String action, String json) {
        // Builds the request with id 7, empty network and target, and revision 0.
        PacketDistributor.receiveFromClient(bob, new BillingNetwork.BillingRequestPayload(BillingNetwork.JSON.toJson(
                new BillingNetwork.Request(7, pos, action, "", "", 0, BillingNetwork.JSON.fromJson(json, JsonObject.class)))));
        Launcher.tick(2);
        // Reading the sent list in reverse takes the newest billing reply.
        return BillingNetwork.JSON.fromJson(((BillingNetwork.BillingReplyPayload) bob.sent.reversed().stream()
                .filter(p -> p instanceof BillingNetwork.BillingReplyPayload).findFirst().orElseThrow()).json(), BillingNetwork.View.class);
    }

    @Test
    void requestsNeedAnUnlockedServerAPhoneAndBeneficiaryRightsAreRateLimitedAndSosNeedsEmergencyOnly() {
        String id = network("Net");
        ServerPlayer bob = Launcher.join("Bob");
        // The Server is still locked for Bob, so the request is refused.
        assertEquals("Unlock the Server block and stay nearby.", request(bob, SERVER.asLong(), "GENERAL", "{days:5}").error());
        PacketDistributor.receiveFromClient(bob, new ModNetwork.ServerNetworkActionPayload(SERVER, id, 5, ""));
        Launcher.tick(2);
        // Bob's action on the locked Server has no effect on the link.
        assertFalse(controls(id));
        assertEquals("You need to carry your phone.", request(bob, BillingNetwork.PHONE, "VIEW", "{}").error());
        Launcher.give(bob, phone());
        assertEquals("Server access required.", request(bob, BillingNetwork.PHONE, "GENERAL", "{days:5}").error());
        assertEquals("You are not a beneficiary.", request(bob, BillingNetwork.PHONE, "WITHDRAW", "{}").error());
        // The 4 requests above plus these 16 make 20, so the next one is the 21st and is refused
        // as too fast.
        for (int i = 0; i < 16; i++) request(bob, BillingNetwork.PHONE, "VIEW", "{}");
        assertEquals("Please wait before continuing.", request(bob, BillingNetwork.PHONE, "VIEW", "{}").error());
        // The refused GENERAL request left the default period unchanged.
        assertEquals(1, data().billing().cycleDays);
        ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(ANTENNA, id, bob.getUUID(), true));
        Launcher.tick(2);
        PacketDistributor.receiveFromClient(bob, new ModNetwork.SelectNetworkPayload(id));
        PacketDistributor.receiveFromClient(bob, new ModNetwork.SendSosPayload());
        Launcher.tick(2);
        // Bob is on the network now, yet SOS is refused outside emergency calls.
        assertEquals("Sistema: SOS solo está disponible en llamadas de emergencia.", received(bob).getLast());
    }

    @Test
    void billingWarnsBeforeRenewalAndRefusesStalePricesMissingBeneficiariesAndDeletedPlans() {
        String id = carrier();
        Launcher.give(player, phone());
        Launcher.give(player, new ItemStack(Items.IRON_INGOT, 3));
        String basic = "{id:'00000000-0000-0000-0000-000000000001'}";
        long revision = data().billing().operator(id).revision;
        // revision - 1 is stale, so the subscription is refused as a price change.
        assertEquals("The price changed. Review the plan again.", query(BillingNetwork.PHONE, "SUBSCRIBE", "", "", revision - 1, basic).error());
        data().billing().operator(id).beneficiaries.clear();
        assertEquals("Configure payment beneficiaries first.", query(BillingNetwork.PHONE, "SUBSCRIBE", "", "", revision, basic).error());
        // The refused attempts took no iron.
        assertEquals(3, iron());
        data().billing().operator(id).beneficiaries.add(player.getUUID().toString());
        assertEquals("", query(BillingNetwork.PHONE, "SUBSCRIBE", "", "", revision, basic).error());
        BillingModel.Subscription sub = data().billing().line(player.getUUID()).subscription;
        // 12 000 ticks is half of the 24 000-tick Minecraft day, matching the warning text.
        Launcher.server.overworld().setDayTime(sub.renewal - 12_000);
        Launcher.tick(20);
        assertEquals("In half a Minecraft day, plan Basic will renew for 3 iron. Make sure you have the materials in your inventory.", player.messages.getLast().getString());
        assertEquals("", query(SERVER.asLong(), "DELETE_PLAN", id, "", data().billing().operator(id).revision, basic).error());
        Launcher.tick(20);
        // With its plan deleted, the renewal suspends the line.
        assertTrue(sub.suspended);
        // Suspension keeps the player's PRIMARY access.
        assertEquals(BillingModel.Access.PRIMARY, data().billing().access(player.getUUID(), id, true));
    }
}
