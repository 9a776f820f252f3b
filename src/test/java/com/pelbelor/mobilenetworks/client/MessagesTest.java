/*
 * Exercises the Messages app and its server side: the inbox and contact list, the offline cache,
 * pages of 40 messages, quota commit and refund, operator SMS profiles sent from a server block,
 * the failure SMS after a missed payment, picking up a configured server block, and
 * MessageRepository limits with replay of a pending commit. The local player acts through taps on
 * the screens. Other joined players act through ask, which injects a request packet as their phone
 * and scans what the server sent them for the reply with the same request id. service creates one
 * network on its first call and lets every player passed to it use and select that network.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.pelbelor.mobilenetworks.AntennaKind;
import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MessagesNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.billing.BillingModel;
import com.pelbelor.mobilenetworks.messages.MessageModel;
import com.pelbelor.mobilenetworks.messages.MessageRepository;
import com.pelbelor.mobilenetworks.photos.AvatarImages;
import host.Launcher;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MessagesTest extends GameTest {
    private static final Gson JSON = new Gson();
    /**
     * Set by the first service call and reused, so every player in a test shares one network.
     */
    private String network;
    /**
     * Request ids for ask start here and are pre-incremented, so the first id used is 1001.
     */
    private int request = 1000;

    @Test
    void inboxListsChatsAndOnlineContactsAndAnswersFromTheCacheOffline() {
        ServerPlayer bob = Launcher.join("Bob"), cy = Launcher.join("Cy");
        service(player); service(bob); service(cy);
        // Bob sends before the screen opens, so the local player already has a chat with him.
        assertEquals("", ask(bob, "SEND", "", player.getUUID().toString(), "Hi from Bob").error());
        openMessages();
        assertTrue(waitFor(() -> shows("Hi from Bob") && shows("Cy")), Launcher.screenText());
        // A peer who already has a chat must not appear a second time among the online contacts.
        assertFalse(Launcher.screenText().contains("Bob\nOnline"), "a peer with a chat is not listed again as a contact");
        MessagesScreen screen = (MessagesScreen) Minecraft.getInstance().screen;
        // The tap near the bottom centre of the screen opens the list of online players, as the
        // wait that follows checks.
        tapAt(screen.sx() + screen.sw() / 2, screen.bottom() - 12);
        assertTrue(waitFor(() -> shows("Online players") && shows("Bob") && shows("Cy")), Launcher.screenText());
        back();
        clickText("Hi from Bob");
        assertTrue(waitFor(() -> shows("Private chat") && shows("Hi from Bob")), Launcher.screenText());
        // Selecting the empty network id removes coverage, so the reopened app must answer from
        // its saved cache.
        MobileNetworkData.get(player.serverLevel()).selectNetwork(player, "");
        Minecraft.getInstance().setScreen(null);
        openMessages();
        assertTrue(waitFor(() -> MessagesClient.offline() && shows("Hi from Bob")), Launcher.screenText());
        clickText("Hi from Bob");
        assertTrue(waitFor(() -> shows("Offline. Saved messages are") && shows("Hi from Bob")), Launcher.screenText());
    }

    @Test
    void threadShowsPagesOf40AndReadingMarksIt() throws Exception {
        ServerPlayer bob = Launcher.join("Bob");
        MessageRepository seed = new MessageRepository(Launcher.server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_messages"));
        // The messages go straight into the repository, before any service exists. The two-digit
        // padding keeps texts apart: "msg 4" would be found inside "msg 45", but "msg 04" is not.
        for (int i = 1; i <= 45; i++) seed.sendPrivate(bob.getUUID().toString(), player.getUUID().toString(), String.format("msg %02d", i));
        service(player); service(bob);
        openMessages();
        // All 45 seeded messages count as unread until the thread is opened.
        assertTrue(waitFor(() -> MessagesClient.unread == 45 && shows("msg 45")), Launcher.screenText());
        clickText("msg 45");
        assertTrue(waitFor(() -> shows("msg 45") && MessagesClient.unread == 0), Launcher.screenText());
        MessagesScreen screen = (MessagesScreen) Minecraft.getInstance().screen;
        // Eighty upward scrolls reach the top of the first page of 40, which holds messages 06 to
        // 45 but not 05.
        for (int i = 0; i < 80; i++) Minecraft.getInstance().scroll(screen.sx() + 40, screen.top() + 80, 1);
        Launcher.tick();
        assertTrue(shows("msg 06") && !shows("msg 05"), Launcher.screenText());
        // The tap near the top right loads the older page, which holds only 01 to 05 and replaces
        // 06 onwards.
        tapAt(screen.sx() + screen.sw() - 17, screen.top() + 52);
        assertTrue(waitFor(() -> shows("msg 01") && shows("msg 05") && !shows("msg 06")), Launcher.screenText());
    }

    @Test
    void sendAndReplyCommitTheQuotaAndTheRecipientIsNotified() {
        ServerPlayer bob = Launcher.join("Bob");
        service(player); service(bob);
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        // With a limit of 2, the first send leaves 1 and the second leaves 0, so the third must
        // fail.
        data.setPlayerMessageLimit(player.serverLevel(), player.getUUID(), 2);
        openMessages();
        assertTrue(waitFor(() -> shows("Bob")));
        clickText("Bob");
        compose("Hello Bob");
        assertTrue(waitFor(() -> shows("Hello Bob") && data.playerPlan(player.serverLevel(), player.getUUID()).remaining() == 1));
        // Bob must be told of one new message in a SmsNoticePayload.
        assertTrue(waitFor(() -> bob.sent.contains(new MessagesNetwork.SmsNoticePayload(1, true))));
        MessageModel.Summary chat = ask(bob, "LIST", "", "", "").chats().getFirst();
        assertEquals("", ask(bob, "REPLY", chat.id(), "", "Hi back").error());
        assertTrue(waitFor(() -> shows("Hi back")), Launcher.screenText());
        compose("See you");
        assertTrue(waitFor(() -> shows("See you") && data.playerPlan(player.serverLevel(), player.getUUID()).remaining() == 0));
        compose("One more");
        assertTrue(waitFor(() -> shows("You have no messages left on")), Launcher.screenText());
        Launcher.logout(bob);
        ServerPlayer back = Launcher.join("Bob");
        Launcher.give(back, phone());
        // Bob rejoins with a phone and must get a chat line reporting one unread message; each
        // poll ticks 5 times so the notice has time to arrive.
        assertTrue(waitFor(() -> { Launcher.tick(5); return back.messages.stream().anyMatch(m -> m.getString().equals("You have 1 unread messages.")); }));
    }

    @Test
    void sendErrorsRefundTheQuotaAndNeverLeaveThePlayerSending() {
        ServerPlayer bob = Launcher.join("Bob");
        service(player); service(bob);
        MobileNetworkData data = MobileNetworkData.get(bob.serverLevel());
        data.setPlayerMessageLimit(bob.serverLevel(), bob.getUUID(), 5);
        String to = player.getUUID().toString();
        // Empty text, sending to oneself and an unknown player are each rejected with their own
        // error.
        assertEquals("Texto vacio o demasiado largo.", ask(bob, "SEND", "", to, " ").error());
        assertEquals("Selecciona otro jugador.", ask(bob, "SEND", "", bob.getUUID().toString(), "me").error());
        assertEquals("Jugador no registrado.", ask(bob, "SEND", "", UUID.randomUUID().toString(), "who").error());
        // None of the failed sends may use up quota.
        assertEquals(5, data.playerPlan(bob.serverLevel(), bob.getUUID()).remaining(), "failed sends are refunded");
        // A roaming price the player cannot pay makes BillingNetwork.reserveMessage throw.
        BillingModel.Line line = data.billing().line(bob.getUUID());
        // Roaming access with a tariff costing one diamond makes the send fail when Bob cannot pay
        // for it.
        line.access.put(network, BillingModel.Access.ROAMING);
        line.roaming.put(network, new BillingModel.Tariff(SignalTier.DEFAULT, 0, 0, 1, 1, List.of(new BillingModel.Cost(BillingModel.Mineral.DIAMOND, 1)), List.of()));
        assertEquals("You do not have enough materials.", ask(bob, "SEND", "", to, "roaming").error());
        // Removing the roaming entry puts Bob back on the network as a normal user.
        line.access.remove(network);
        assertEquals("", ask(bob, "SEND", "", to, "home again").error());
        // Only the successful send is committed, taking the quota from 5 to 4.
        assertTrue(waitFor(() -> data.playerPlan(bob.serverLevel(), bob.getUUID()).remaining() == 4));
        data.setPlayerMessageLimit(bob.serverLevel(), bob.getUUID(), 0);
        // A limit of 0 is refused with the no-messages-left error before anything is sent.
        assertEquals("No te quedan mensajes en tu plan.", ask(bob, "SEND", "", to, "none left").error());
    }

    @Test
    void operatorProfilesSendSmsWithAndWithoutReplies() {
        ServerPlayer bob = Launcher.join("Bob");
        service(bob);
        // The server block's position as a long identifies the block in the PROFILE requests
        // below.
        long pos = serverBlock().asLong();
        clickText("Send SMS");
        clickText("Create profile");
        typeInto(0, "Carrier");
        clickText("Verified");
        clickText("Save profile");
        assertTrue(waitFor(() -> shows("To whom") && shows("Bob")), Launcher.screenText());
        clickText("Bob");
        // This first tap turns replies off, as the summary check below shows, so Bob's REPLY is
        // refused.
        clickText("Allow replies");
        compose("Your bill is ready");
        assertTrue(waitFor(() -> shows("Your bill is ready")), Launcher.screenText());
        MessageModel.Summary sms = ask(bob, "LIST", "", "", "").chats().getFirst();
        assertTrue(sms.operator() && sms.verified() && !sms.respondible() && sms.name().equals("Carrier"));
        assertEquals("Esta operadora no permite respuestas.", ask(bob, "REPLY", sms.id(), "", "why").error());
        // The second tap turns replies back on for the next SMS, and Bob's reply then succeeds.
        clickText("Allow replies");
        compose("Reply if you like");
        assertTrue(waitFor(() -> shows("Reply if you like")));
        assertEquals("", ask(bob, "REPLY", sms.id(), "", "thanks").error());
        // Name and photo rules, asked as the administrator at the block and as a player.
        assertEquals("Texto vacio o demasiado largo.", profile(pos, "x".repeat(33), "").error());
        assertEquals("El nombre debe ocupar una sola linea.", profile(pos, "Two\nlines", "").error());
        assertEquals("Ya existe ese perfil en este servidor.", profile(pos, "CARRIER", "").error());
        assertEquals("Foto no autorizada.", profile(pos, "Other", UUID.randomUUID().toString()).error());
        assertEquals("Solo desde el servidor.", ask(bob, "PROFILE", "", "", "").error());
    }

    @Test
    void aFailedPaymentSendsTheOperatorFailureSms() {
        ServerPlayer bob = Launcher.join("Bob");
        service(bob);
        BlockPos pos = serverBlock();
        // The profile is created directly at the block, and its id becomes the operator's SMS
        // profile below.
        MessageModel.Profile carrier = profile(pos.asLong(), "Carrier", "").profile();
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        BillingModel model = data.billing();
        BillingModel.Operator op = model.operator(network);
        BillingModel.Plan plan = new BillingModel.Plan(UUID.randomUUID().toString(), "Basic", "", List.of(new BillingModel.Cost(BillingModel.Mineral.DIAMOND, 1)), 10, 10, SignalTier.DEFAULT, Set.of());
        op.plans.put(plan.id(), plan);
        // The operator is set to send the failure SMS from the Carrier profile and is bound to
        // this block's server identity.
        op.failureSms = true; op.smsProfile = carrier.id(); op.smsText = "Pay your bill"; op.serverIdentity = data.serverIdentity(player.serverLevel(), pos);
        model.permission(bob.getUUID(), network, BillingModel.Access.PRIMARY);
        model.activate(bob.getUUID(), plan, 0);
        // A renewal time of 0 makes the plan due at once; Bob cannot pay the diamond, so the
        // subscription ends up suspended.
        model.line(bob.getUUID()).subscription.renewal = 0;
        assertTrue(waitFor(() -> model.line(bob.getUUID()).subscription.suspended));
        back();
        clickText("Send SMS");
        // The failure SMS must appear in the block's Send SMS list as sent by Carrier to Bob.
        assertTrue(waitFor(() -> shows("Bob") && shows("Carrier: Pay your bill")), Launcher.screenText());
    }

    @Test
    void theConfiguredServerBlockIsPickedUpOnlyWithAFreeSlot() {
        BlockPos pos = serverBlock();
        String identity = MobileNetworkData.get(player.serverLevel()).serverIdentity(player.serverLevel(), pos);
        back();
        while (player.getInventory().getFreeSlot() >= 0) Launcher.give(player, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        clickText("Pick up");
        clickText("Pick up");
        // The message may appear in English or in Spanish.
        assertTrue(waitFor(() -> shows("Leave an inventory slot free.") || shows("Deja un hueco libre en el inventario.")), Launcher.screenText());
        // With no free slot the block must stay in place.
        assertFalse(player.serverLevel().getBlockState(pos).isAir());
        // Freeing slot 20 gives the picked-up item a place to go, and it is then looked for in
        // that slot.
        player.getInventory().setItem(20, ItemStack.EMPTY);
        clickText("Pick up");
        clickText("Pick up");
        assertTrue(waitFor(() -> Minecraft.getInstance().screen == null));
        ItemStack server = player.getInventory().getItem(20);
        assertTrue(server.is(MobileNetworks.SERVER_ITEM.get()) && player.serverLevel().getBlockState(pos).isAir());
        assertEquals("Server (configured)", server.get(DataComponents.CUSTOM_NAME).getString());
        player.getInventory().selected = 20;
        assertTrue(Launcher.place(player, new BlockPos(5, 64, 0)));
        // Placed again elsewhere, the item must bring the same server identity to its new
        // position.
        assertEquals(identity, MobileNetworkData.get(player.serverLevel()).serverIdentity(player.serverLevel(), new BlockPos(5, 64, 0)));
    }

    @Test
    void repositoryKeepsLimitsReadMarksAndReplaysAPendingCommit() throws Exception {
        Path root = folder.resolve("repository");
        MessageRepository db = new MessageRepository(root);
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString(), server = UUID.randomUUID().toString();
        // Text one character longer than MAX_TEXT is rejected by the repository itself.
        assertThrows(IllegalArgumentException.class, () -> db.sendPrivate(a, b, "x".repeat(MessageModel.MAX_TEXT + 1)));
        // Sixty-four profiles fill one server's quota, so a sixty-fifth gets the limit error.
        for (int i = 0; i < 64; i++) db.createProfile(server, "o", "P" + i, "", false);
        assertEquals("Limite de 64 perfiles por servidor.", assertThrows(IllegalArgumentException.class, () -> db.createProfile(server, "o", "P64", "", false)).getMessage());
        byte[] jpeg = AvatarImages.crop(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), .5, .5, 1);
        // Four staged photos are accepted for one owner, and a fifth is refused.
        for (int i = 0; i < 4; i++) db.stage("o", jpeg);
        assertEquals("Demasiadas fotos pendientes.", assertThrows(IllegalArgumentException.class, () -> db.stage("o", jpeg)).getMessage());
        // Read marks: the sender's own side is read; only the newest page marks the reader's side.
        String chat = "";
        for (int i = 1; i <= 45; i++) chat = db.sendPrivate(a, b, "m" + i).id();
        assertEquals(0, db.unread(a));
        // A page asked with cursor 5 for older messages returns sequences 1 to 5 and leaves all 45
        // unread.
        MessageModel.ThreadPage older = db.page(b, chat, 5, true, Map.of(), Set.of());
        assertEquals(List.of(1, 2, 3, 4, 5), older.messages().stream().map(MessageModel.Message::sequence).toList());
        assertEquals(45, db.unread(b));
        // The newest page, cursor 0, returns 40 messages with cursor 5 for the next older page,
        // and marks the reader's side read.
        MessageModel.ThreadPage newest = db.page(b, chat, 0, true, Map.of(), Set.of());
        assertEquals(40, newest.messages().size());
        assertEquals(5, newest.cursor());
        assertEquals(0, db.unread(b));
        // A commit that stops half way (the recipient's inbox cannot be written) is replayed on the next open.
        String c = UUID.randomUUID().toString();
        // A directory holding a child, placed where the recipient's temporary inbox file would be
        // written, makes that write fail.
        Path blocked = root.resolve("inboxes").resolve(c + ".json.tmp");
        Files.createDirectories(blocked.resolve("x"));
        assertThrows(Exception.class, () -> db.sendPrivate(a, c, "pending"));
        // The failed send leaves pending.json behind; once the blocker is removed, opening a new
        // repository replays the commit and deletes the file.
        assertTrue(Files.exists(root.resolve("pending.json")));
        Files.delete(blocked.resolve("x")); Files.delete(blocked);
        MessageRepository reopened = new MessageRepository(root);
        assertFalse(Files.exists(root.resolve("pending.json")));
        assertEquals(1, reopened.unread(c));
        assertEquals("pending", reopened.list(c, Map.of(), Set.of(), 0).getFirst().preview());
    }

    /** Shortest service: an antenna record beside the spawn with one network that the player may use and selects, and a phone. */
    private void service(ServerPlayer p) {
        MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
        // The network is added only once, at a fixed spot, as an iron antenna owned by the local
        // player.
        if (network == null) network = data.addNetwork(p.serverLevel(), new BlockPos(4, 64, 4), AntennaKind.IRON, "Net", player).orElseThrow();
        data.setUserAllowed(network, p.getUUID(), true);
        assertTrue(data.selectNetwork(p, network));
        Launcher.give(p, phone());
    }

    /** Places a server block beside the player, creates its password on its screen and opens its SMS screen. */
    private BlockPos serverBlock() {
        BlockPos pos = new BlockPos(2, 64, 0);
        Launcher.give(player, new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        // Every hotbar slot holding the server item is selected in turn, so the last such slot is
        // the one held.
        for (int i = 0; i < 9; i++) if (player.getInventory().getItem(i).is(MobileNetworks.SERVER_ITEM.get())) player.getInventory().selected = i;
        assertTrue(Launcher.place(player, pos));
        Launcher.useOn(player, pos);
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof ServerPasswordScreen));
        // The same password goes into the first and second text boxes.
        typeInto(0, "secret");
        typeInto(1, "secret");
        clickText("Create");
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof ServerAdminScreen));
        clickText("Send SMS");
        assertTrue(waitFor(() -> !shows("Loading")));
        return pos;
    }

    private void openMessages() {
        Launcher.useItem(player);
        assertTrue(Launcher.tickUntil(() -> Minecraft.getInstance().screen instanceof PhoneScreen, 20));
        Launcher.tick();
        clickText("Messages");
        assertTrue(Minecraft.getInstance().screen instanceof MessagesScreen);
    }

    /** Types into the thread's composer and taps the send arrow. */
    private static void compose(String text) {
        MessagesScreen screen = (MessagesScreen) Minecraft.getInstance().screen;
        // Composing starts only after the screen leaves its busy state.
        assertTrue(waitFor(() -> !screen.busy));
        // The first tap focuses the composer field near the bottom left, and the second hits the
        // send arrow near the bottom right.
        tapAt(screen.sx() + 20, screen.bottom() - 30);
        Minecraft.getInstance().type(text);
        tapAt(screen.sx() + screen.sw() - 21, screen.bottom() - 28);
    }

    /** A request as the joined player's phone sends it, answered in what the server sent that player. */
    private MessageModel.Reply ask(ServerPlayer p, String action, String target, String recipient, String text) {
        // Each call gets a fresh id so the reply can be matched, and replies to earlier requests
        // are skipped.
        int id = ++request;
        PacketDistributor.receiveFromClient(p, new MessagesNetwork.SmsRequestPayload(JSON.toJson(
                new MessageModel.Request(id, action, MessagesNetwork.PHONE, target, recipient, text, "", "", false, true, 0))));
        MessageModel.Reply[] reply = new MessageModel.Reply[1];
        assertTrue(waitFor(() -> {
            // The scan runs over a copy of everything sent to the player and keeps the reply whose
            // request id matches.
            for (Object sent : List.copyOf(p.sent)) if (sent instanceof MessagesNetwork.SmsReplyPayload r
                    && JSON.fromJson(r.json(), MessageModel.Reply.class).request() == id) reply[0] = JSON.fromJson(r.json(), MessageModel.Reply.class);
            return reply[0] != null;
        }), "no reply to " + action);
        return reply[0];
    }

    /** A PROFILE request from the local client at the server block. */
    private static MessageModel.Reply profile(long pos, String name, String photo) {
        MessageModel.Reply[] reply = new MessageModel.Reply[1];
        // The request is made by the local client at the block's position, not by a phone.
        MessagesClient.request(pos, "PROFILE", "", "", "", name, photo, false, true, 0, r -> reply[0] = r);
        assertTrue(waitFor(() -> reply[0] != null));
        return reply[0];
    }

    private static boolean shows(String text) {
        return Launcher.screenText().contains(text);
    }

    private static void typeInto(int index, String text) {
        // The index counts only the screen's EditBox children, in their order; the tap lands just
        // inside the box's left edge, halfway down.
        EditBox box = (EditBox) Minecraft.getInstance().screen.children().stream().filter(c -> c instanceof EditBox).toList().get(index);
        tapAt(box.getX() + 2, box.getY() + box.getHeight() / 2);
        Minecraft.getInstance().type(text);
    }

    private static void back() {
        Minecraft.getInstance().screen.onClose();
        // The helper returns once the current screen is not a PhoneAppScreen or is no longer busy.
        assertTrue(waitFor(() -> !(Minecraft.getInstance().screen instanceof PhoneAppScreen screen) || !screen.busy));
    }

    private static void tapAt(int x, int y) {
        Minecraft.getInstance().click(x, y, 0);
        Launcher.tick();
    }
}
