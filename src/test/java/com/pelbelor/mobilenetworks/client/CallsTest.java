/*
 * Tests phone calls at two levels. In the game, helpers build the needed state: network() places
 * an antenna and puts every given player on its network with a phone, serverBlock() and
 * callLimit() set per-player call time through an unlocked Server block, and billedPlan() adds a
 * billed plan. The local player's calls are driven from the phone screen or by sending actions on
 * its behalf. Other players' actions are injected server-side, and results are read from
 * CallClient and from the last CallStatePayload each player was sent. The last two tests drive
 * CallEngine directly against an in-memory Port with explicit millisecond times and no game ticks.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.VoiceConfig;
import com.pelbelor.mobilenetworks.calls.CallEngine;
import com.pelbelor.mobilenetworks.calls.PhoneVoicePlugin;
import com.google.gson.JsonParser;
import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;
import host.Launcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CallsTest extends GameTest {
    /**
     * Both positions are fixed because the helpers and the payloads they send all address these
     * exact blocks. The Server block must sit at SERVER for callLimit and billing to reach it.
     */
    private static final BlockPos ANTENNA = new BlockPos(3, 64, 3), SERVER = new BlockPos(-3, 64, -3);

    /** Places an antenna, opens it with the screwdriver, adds a network and lets every player in with a phone. */
    private String network(ServerPlayer... others) {
        // The antenna goes into the held slot so that place() can set it down. Slot 0 is then
        // reused, first for the screwdriver and later for the phone.
        Launcher.give(player, new ItemStack(MobileNetworks.IRON_ANTENNA_ITEM.get()));
        Launcher.place(player, ANTENNA);
        player.getInventory().setItem(0, new ItemStack(MobileNetworks.SCREWDRIVER.get()));
        // Using the screwdriver on the antenna opens its screen. The following payload is sent
        // from the local client, as that screen would send it.
        Launcher.useOn(player, ANTENNA);
        ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(ANTENNA, 0, "Red"));
        // One tick lets the server handle the new network before the world data is read.
        Launcher.tick();
        MobileNetworkData data = MobileNetworkData.get(Launcher.server.overworld());
        // This assumes the new network is the first result the player's scan returns. getFirst
        // throws if the scan is empty, which would fail the test here.
        String id = data.scan(player).getFirst().id();
        player.getInventory().setItem(0, phone());
        // The local player selects the network through its own client connection. The other
        // players' payloads are injected server-side as if their clients had sent them.
        ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(id));
        for (ServerPlayer other : others) {
            // The network owner must allow each other player onto the network before that player
            // can select it.
            ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(ANTENNA, id, other.getUUID(), true));
            Launcher.give(other, phone());
            PacketDistributor.receiveFromClient(other, new ModNetwork.SelectNetworkPayload(id));
        }
        Launcher.tick(2);
        return id;
    }

    /**
     * Numbers live in the overworld's network data and are looked up by UUID, so the result
     * matches what the phone page shows.
     */
    private static String number(ServerPlayer who) {
        return MobileNetworkData.get(Launcher.server.overworld()).phoneNumber(who.getUUID());
    }

    private void openPhonePage() {
        Launcher.useItem(player);
        assertTrue(Launcher.tickUntil(() -> Minecraft.getInstance().screen instanceof PhoneScreen, 20));
        Launcher.tick();
        // Selects the Phone tile on the home screen. Callers read the page only after the three
        // ticks that follow.
        clickText("Phone");
        Launcher.tick(3);
    }

    /** Places a Server block and unlocks it with a new password, as an operator does. */
    private void serverBlock() {
        player.getInventory().setItem(1, new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        // The Server item is placed from slot 1 and the selection is restored to 0, so slot 0
        // keeps the phone that later steps rely on.
        player.getInventory().selected = 1;
        Launcher.place(player, SERVER);
        player.getInventory().selected = 0;
        ModNetwork.sendToServer(new ModNetwork.ServerPasswordPayload(SERVER, true, "pw", "pw"));
        Launcher.tick();
    }

    /** Sets a player's call limit from the unlocked Server block. */
    private static void callLimit(ServerPlayer target, int seconds) {
        // The limit travels as a string of seconds under the key "limit". For example,
        // callLimit(player, 600) shows as "Available: 10:00" on the phone page.
        ModNetwork.sendToServer(new PhoneCalls.PlayerPhoneConfigPayload(SERVER, target.getUUID(), "limit", Integer.toString(seconds)));
        Launcher.tick(2);
    }

    /** The Server block takes the network, makes it the player's primary and includes them in a plan of the given minutes. */
    private void billedPlan(String network, ServerPlayer target, int minutes) {
        // The network is linked to the Server block before any billing request, so the billing
        // actions below refer to a network the block holds.
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(SERVER, network, ModNetwork.SERVER_LINK_NETWORK, ""));
        Launcher.tick();
        billing("ACCESS", network, target, "{\"access\":\"PRIMARY\"}");
        // Each call saves a plan with a fresh random id. The minutes set the call time:
        // billedPlan(id, player, 5) gives 5 × 60 000 = 300 000 ms, which
        // callTimeIsChargedOnBothSidesWithWarningAndEnd checks.
        billing("SAVE_PLAN", network, target, "{\"id\":\"" + UUID.randomUUID() + "\",\"title\":\"Plan\",\"description\":\"\",\"price\":[],"
                + "\"messages\":-1,\"minutes\":" + minutes + ",\"tier\":\"FIVE_G_PLUS\",\"included\":[\"" + target.getUUID() + "\"]}");
    }

    /** Sends a billing request from the Server block screen, with the revision the last reply showed. */
    private static void billing(String action, String network, ServerPlayer target, String data) {
        // A one-element array lets the callback lambda store the reply, because the lambda can
        // only capture an effectively final local.
        BillingNetwork.View[] view = new BillingNetwork.View[1];
        BillingClient.view(SERVER.asLong(), network, target.getUUID().toString(), v -> view[0] = v);
        // The view reply arrives only after the server and client have ticked, so view[0] is null
        // before these ticks.
        Launcher.tick(2);
        // ACCESS uses the revision of the player's line. Other actions use the operator's
        // revision, or 0 when the reply has no operator record yet.
        long revision = action.equals("ACCESS") ? view[0].line().revision : view[0].operator() == null ? 0 : view[0].operator().revision;
        BillingClient.query(SERVER.asLong(), action, network, target.getUUID().toString(), revision, JsonParser.parseString(data).getAsJsonObject(), v -> view[0] = v);
        Launcher.tick(2);
        // An empty error string means the server accepted the request. Any other text fails the
        // test and shows the reason.
        assertEquals("", view[0].error());
    }

    /** Taps the call control at index (44x36 tap areas, top to bottom, left to right). */
    private static void tapControl(int index) {
        // Controls are recognised only by their 44x36 size. Sorting by y and then x makes the
        // index count rows top to bottom and left to right. On the incoming-call screen index 1
        // rejects. While a call is active, index 0 mutes, 1 toggles the speaker and 2 hangs up.
        List<AbstractWidget> controls = Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof AbstractWidget a && a.getWidth() == 44 && a.getHeight() == 36).map(w -> (AbstractWidget) w)
                .sorted(Comparator.comparingInt(AbstractWidget::getY).thenComparingInt(AbstractWidget::getX)).toList();
        AbstractWidget control = controls.get(index);
        // (22, 18) is half of 44x36, so the click lands in the centre of the tap area.
        Minecraft.getInstance().click(control.getX() + 22, control.getY() + 18, 0);
        Launcher.tick(2);
    }

    /** Taps the dial button on the contact row showing label. */
    private static void tapDial(String label) {
        // The label is searched in the texts drawn in the last frame. orElseThrow fails the test
        // if no row shows it.
        GuiGraphics.Text text = Minecraft.getInstance().frameTexts().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        // The dial button is the 30-wide widget whose vertical span contains the label's y, which
        // means it is on the same row as the label.
        AbstractWidget button = Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof AbstractWidget a && a.getWidth() == 30 && a.getY() <= text.y() && text.y() < a.getY() + a.getHeight())
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow();
        Minecraft.getInstance().click(button.getX() + 15, button.getY() + 14, 0);
        Launcher.tick(2);
    }

    private static CallEngine.View lastView(ServerPlayer who) {
        CallEngine.View view = null;
        // Every payload the player was sent is scanned and the last CallStatePayload wins, so this
        // returns the newest view. It returns null if no call state was ever sent.
        for (Object payload : who.sent) if (payload instanceof PhoneCalls.CallStatePayload state) view = state.view();
        return view;
    }

    private static CallEngine.State state() {
        // Returns null when the client has no current call. This lets the tests compare the state
        // directly without a null check on CallClient.current().
        return CallClient.current() == null ? null : CallClient.current().state();
    }

    private static void act(ServerPlayer who, String action, CallEngine.View view, boolean value) {
        // The view must not be null. Its call id names the call the action applies to.
        PacketDistributor.receiveFromClient(who, new PhoneCalls.CallActionPayload(action, view.callId(), value));
        Launcher.tick(2);
    }

    /** The local player calls the other one, who answers. */
    private void answered(ServerPlayer bob) {
        dial(player, bob);
        // Right after the dial, Bob's last view is the incoming call, so its call id is the one he
        // answers.
        act(bob, "answer", lastView(bob), false);
        assertEquals(CallEngine.State.ACTIVE, state());
    }

    @AfterEach
    void voiceDefaults() {
        // Some tests switch these server voice settings off. Resetting both after each test keeps
        // the next test starting with them on.
        VoiceConfig.PROXIMITY.set(true);
        VoiceConfig.SPEAKERPHONE.set(true);
    }

    private static void dial(ServerPlayer from, ServerPlayer to) {
        // For "dial", the UUID slot of the payload carries the callee instead of a call id.
        PacketDistributor.receiveFromClient(from, new PhoneCalls.CallActionPayload("dial", to.getUUID(), false));
        Launcher.tick(2);
    }

    @Test
    void phonePageListsOnlinePlayersWithNumbersAndOwnNumber() {
        ServerPlayer bob = Launcher.join("Bob");
        network(bob);
        serverBlock();
        callLimit(player, 600);
        openPhonePage();
        String screen = Launcher.screenText();
        assertTrue(screen.contains("Bob") && screen.contains(number(bob)), screen);
        assertTrue(screen.contains("My number: " + number(player)), screen);
        // 600 seconds from callLimit show as 10:00.
        assertTrue(screen.contains("Available: 10:00"), screen);
    }

    @Test
    void dialRingsTheCalleeAndShowsCallingToTheCaller() {
        ServerPlayer bob = Launcher.join("Bob");
        network(bob);
        openPhonePage();
        tapDial("Bob");
        assertEquals(CallEngine.State.OUTGOING, state());
        assertTrue(Launcher.screenText().contains("Calling..."), Launcher.screenText());
        CallEngine.View incoming = lastView(bob);
        assertEquals(CallEngine.State.INCOMING, incoming.state());
        assertEquals(player.getUUID(), incoming.peer());
        assertEquals("Player is calling you.", bob.messages.getLast().getString());
    }

    @Test
    void dialOutcomesWithoutQuotaServiceOrReachableCallee() {
        ServerPlayer bob = Launcher.join("Bob"), carol = Launcher.join("Carol"), dave = Launcher.join("Dave");
        network(bob, carol, dave);
        serverBlock();
        // With a limit of 0 seconds, Bob's dial ends at once in NO_QUOTA.
        callLimit(bob, 0);
        dial(bob, carol);
        assertEquals(CallEngine.State.NO_QUOTA, lastView(bob).state());
        // Selecting the empty network id leaves Carol without service. Her own dial then gives
        // NO_SERVICE, and a call to her goes to voicemail without her phone ever ringing.
        PacketDistributor.receiveFromClient(carol, new ModNetwork.SelectNetworkPayload(""));
        Launcher.tick(2);
        dial(carol, dave);
        assertEquals(CallEngine.State.NO_SERVICE, lastView(carol).state());
        dial(dave, carol);
        assertEquals(CallEngine.State.VOICEMAIL, lastView(dave).state(), "callee without service");
        assertTrue(lastView(carol).state() != CallEngine.State.INCOMING);
        // After Bob logs out, the local player's call to him goes straight to voicemail.
        Launcher.logout(bob);
        dial(player, bob);
        assertEquals(CallEngine.State.VOICEMAIL, state(), "callee offline");
    }

    @Test
    void answerRejectHangUpAndMissedCall() {
        ServerPlayer bob = Launcher.join("Bob"), carol = Launcher.join("Carol"), dave = Launcher.join("Dave");
        network(bob, carol, dave);
        openPhonePage();
        // The local player's phone page is open, so an incoming call changes that screen and
        // starts the ringtone. The ringtone must be the last sound played.
        dial(carol, player);
        assertTrue(Launcher.screenText().contains("Incoming call"), Launcher.screenText());
        assertEquals("mobilenetworks:calls.ringtone", Minecraft.getInstance().getSoundManager().playing().getLast().getLocation().toString());
        // On the incoming-call screen, index 1 rejects the call, which sends Carol to voicemail.
        tapControl(1);
        assertEquals(CallEngine.State.VOICEMAIL, lastView(carol).state(), "rejected caller hears voicemail");
        dial(dave, player);
        // Dave hangs up while the local player's phone is still ringing. The 20 ticks that follow
        // give the client time to show the missed call notice.
        act(dave, "hangup", lastView(dave), false);
        assertEquals(CallEngine.State.ENDED, lastView(dave).state());
        Launcher.tick(20);
        assertTrue(ClientNetworkHandlers.notifications.stream().anyMatch(n -> n.title().equals("Missed call") && n.text().contains("Dave")),
                ClientNetworkHandlers.notifications.toString());
        tapDial("Bob");
        act(bob, "answer", lastView(bob), false);
        assertEquals(CallEngine.State.ACTIVE, state());
        assertEquals(CallEngine.State.ACTIVE, lastView(bob).state());
        // "00:0" matches any call timer below ten seconds, so the check does not depend on exactly
        // how long the call has run.
        assertTrue(Launcher.screenText().contains("00:0"), Launcher.screenText());
        // While the call is active, index 2 hangs up and ends the call on both sides.
        tapControl(2);
        assertEquals(CallEngine.State.ENDED, lastView(bob).state());
        assertEquals(CallEngine.State.ENDED, state());
    }

    @Test
    void callTimeIsChargedOnBothSidesWithWarningAndEnd() throws InterruptedException {
        ServerPlayer bob = Launcher.join("Bob"), carol = Launcher.join("Carol"), dave = Launcher.join("Dave"), eve = Launcher.join("Eve"), frank = Launcher.join("Frank");
        String id = network(bob, carol, dave, eve, frank);
        serverBlock();
        // The 5-minute plan gives the player 300 000 ms. Bob's 600-second limit gives him 600 000
        // ms.
        billedPlan(id, player, 5);
        callLimit(bob, 600);
        MobileNetworkData data = MobileNetworkData.get(Launcher.server.overworld());
        assertEquals(300_000, data.callPlan(Launcher.server.overworld(), player.getUUID()).remainingMillis());
        dial(player, bob);
        act(bob, "answer", lastView(bob), false);
        // Charging follows real milliseconds, so the test sleeps before ticking. Both sides must
        // then show less time than they started with.
        Thread.sleep(300);
        Launcher.tick(2);
        assertTrue(data.callPlan(Launcher.server.overworld(), player.getUUID()).remainingMillis() < 300_000);
        assertTrue(data.callPlan(Launcher.server.overworld(), bob.getUUID()).remainingMillis() < 600_000);
        assertTrue(ClientNetworkHandlers.notifications.stream().anyMatch(n -> n.title().equals("Call time")), ClientNetworkHandlers.notifications.toString());
        // Carol gets 1 second, so after the 1100 ms sleep her call with Dave is out of time. Frank
        // is moved to 5000, 5000, far from the antenna, so Eve's call reports NO_SIGNAL.
        callLimit(carol, 1);
        dial(carol, dave);
        act(dave, "answer", lastView(dave), false);
        dial(eve, frank);
        act(frank, "answer", lastView(frank), false);
        Launcher.move(frank, 5000, 64, 5000);
        Thread.sleep(1100);
        Launcher.tick(2);
        assertEquals(CallEngine.State.ENDED, lastView(dave).state(), "out of time");
        assertEquals(CallEngine.State.NO_SIGNAL, lastView(eve).state(), "partner out of coverage");
        // Emptying Bob's slot 0 takes away his phone. The local player, in a call with him, then
        // sees NO_SIGNAL.
        bob.getInventory().setItem(0, ItemStack.EMPTY);
        Launcher.tick(2);
        assertEquals(CallEngine.State.NO_SIGNAL, state(), "partner lost the phone");
    }

    @Test
    void muteAndSpeakerWhileActiveOnlyWhereAllowed() {
        ServerPlayer bob = Launcher.join("Bob");
        network(bob);
        openPhonePage();
        answered(bob);
        // Index 0 mutes the call. A muted side has no voice route, and its client microphone sends
        // nothing.
        tapControl(0);
        assertTrue(CallClient.current().muted());
        assertFalse(PhoneVoicePlugin.routes().containsKey(player.getUUID()), "muted voice is not routed");
        assertNull(VoicechatHost.clientSend(new short[] {1}), "muted microphone sends nothing");
        // Index 1 turns the speaker on. Switching SPEAKERPHONE off on the server then turns it
        // back off on the client and refuses Bob's later request.
        tapControl(1);
        assertTrue(CallClient.speakerphone());
        VoiceConfig.SPEAKERPHONE.set(false);
        Launcher.tick(2);
        assertFalse(CallClient.speakerAllowed());
        assertFalse(CallClient.speakerphone());
        act(bob, "speaker", lastView(bob), true);
        assertFalse(lastView(bob).speakerphone(), "speaker refused by the server config");
    }

    @Test
    void callVoiceGoesToThePartnerAndSpeakerCopiesToNearbyPlayers() {
        ServerPlayer bob = Launcher.join("Bob"), carol = Launcher.join("Carol");
        network(bob);
        answered(bob);
        // The result maps each receiver to the packets they got. Bob must get exactly one packet,
        // a StaticSoundPacket on the call's channel, so he hears no proximity copy. Carol, who is
        // not in the call, still gets normal proximity sound.
        Map<UUID, List<SoundPacket>> got = VoicechatHost.microphone(player, new byte[] {1, 2});
        assertEquals(List.of(StaticSoundPacket.class), got.get(bob.getUUID()).stream().map(Object::getClass).toList(), "no proximity copy to the partner");
        assertEquals(CallClient.current().callId(), ((StaticSoundPacket) got.get(bob.getUUID()).getFirst()).channelId());
        assertTrue(got.get(carol.getUUID()).getFirst() instanceof EntitySoundPacket, "proximity to others stays");
        // Creating a voice chat group is refused while the player is in a call.
        assertFalse(VoicechatHost.createGroup(player, "group"));
        // After Bob turns his speaker on and six ticks pass, the player's voice also reaches Carol
        // as a locational packet.
        act(bob, "speaker", lastView(bob), true);
        Launcher.tick(6);
        got = VoicechatHost.microphone(player, new byte[] {3});
        assertTrue(got.get(carol.getUUID()).stream().anyMatch(LocationalSoundPacket.class::isInstance), got.toString());
    }

    @Test
    void voicePolicyReachesClientsAndDrivesVoiceSettingsAndAudioFilters() {
        ServerPlayer bob = Launcher.join("Bob");
        // A joining player is sent the current policy, here with both flags true.
        assertTrue(bob.sent.contains(new PhoneCalls.VoicePolicyPayload(true, true)));
        network(bob);
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        MicrophoneActivationType activation = config.microphoneActivationType.get();
        // With PROXIMITY off, clients are sent (false, false). The local client's voice settings
        // are then disabled, muted and hidden, with VOICE activation.
        VoiceConfig.PROXIMITY.set(false);
        Launcher.tick(2);
        assertEquals(new PhoneCalls.VoicePolicyPayload(false, false), bob.sent.stream().filter(PhoneCalls.VoicePolicyPayload.class::isInstance).toList().getLast());
        assertTrue(config.disabled.get() && config.muted.get() && config.hideIcons.get());
        assertEquals(MicrophoneActivationType.VOICE, config.microphoneActivationType.get());
        // During the call the voice opens. clientReceive passes only static sound on the current
        // call's channel and drops other channels and entity sound.
        answered(bob);
        Launcher.tick();
        assertFalse(config.disabled.get() || config.muted.get(), "voice opens for the call");
        assertTrue(VoicechatHost.clientSend(new short[] {1}) != null);
        assertTrue(VoicechatHost.clientReceive(new ClientReceiveSoundEvent.StaticSound(CallClient.current().callId(), new short[] {1})) != null);
        assertNull(VoicechatHost.clientReceive(new ClientReceiveSoundEvent.StaticSound(UUID.randomUUID(), new short[] {1})));
        assertNull(VoicechatHost.clientReceive(new ClientReceiveSoundEvent.EntitySound(bob.getUUID(), new short[] {1})));
        VoiceConfig.PROXIMITY.set(true);
        act(bob, "hangup", lastView(bob), false);
        Launcher.tick(2);
        // The activation type saved before the policy change must come back once the call ends.
        assertEquals(activation, config.microphoneActivationType.get(), "own settings restored");
    }

    @Test
    void callsResetOnLogoutAndServerStop() throws InterruptedException {
        ServerPlayer bob = Launcher.join("Bob"), carol = Launcher.join("Carol");
        network(bob, carol);
        serverBlock();
        callLimit(player, 600);
        answered(bob);
        // Bob logging out ends the call. It also drops him from the contacts and removes the
        // player's voice route.
        Launcher.logout(bob);
        Launcher.tick(2);
        assertEquals(CallEngine.State.ENDED, state());
        assertTrue(CallClient.contacts.stream().noneMatch(c -> c.name().equals("Bob")), CallClient.contacts.toString());
        assertFalse(PhoneVoicePlugin.routes().containsKey(player.getUUID()));
        // Sleeping longer than END_MS lets the ended call close, so the next call is not refused
        // as busy.
        Thread.sleep(CallEngine.END_MS + 50);
        Launcher.tick();
        dial(carol, player);
        // The client's current view serves as the view here because it already holds the incoming
        // call's id.
        act(player, "answer", CallClient.current(), false);
        assertEquals(CallEngine.State.ACTIVE, lastView(carol).state());
        assertFalse(PhoneVoicePlugin.routes().isEmpty());
        // Stopping the server must clear every route and all client call state. A remaining time
        // of -1 means none is known.
        Launcher.stop();
        assertTrue(PhoneVoicePlugin.routes().isEmpty());
        assertNull(CallClient.current());
        assertTrue(CallClient.contacts.isEmpty() && CallClient.ownNumber.isEmpty());
        assertEquals(-1L, CallClient.remainingMillis, "no remaining time known after logout");
        // The server restarts on the same folder. A fresh dial reaching OUTGOING shows that no
        // busy state survived the restart.
        Launcher.start(folder);
        player = Launcher.login("Player");
        carol = Launcher.join("Carol");
        Launcher.give(player, phone());
        Launcher.give(carol, phone());
        Launcher.tick(2);
        dial(carol, player);
        assertEquals(CallEngine.State.OUTGOING, lastView(carol).state(), "the new server starts with no one busy");
    }

    /** A CallEngine port over plain maps: each player's emitted states, missed calls, charges and routes. */
    private static final class Port implements CallEngine.Port {
        /**
         * Each Person is kept by UUID, and the tests may replace one mid-test to change phone or
         * service.
         */
        final Map<UUID, CallEngine.Person> people = new HashMap<>();
        /**
         * States are kept per player name in emit order, so assertions can compare the whole
         * sequence each person was shown.
         */
        final Map<String, List<CallEngine.State>> states = new HashMap<>();
        final Map<UUID, CallEngine.View> views = new HashMap<>();
        final List<String> missed = new ArrayList<>();
        final Map<UUID, Long> charged = new HashMap<>();
        /**
         * Each call to routes replaces the whole map rather than merging into it, so this field
         * always holds the engine's latest routing.
         */
        Map<UUID, CallEngine.Route> routes = Map.of();

        UUID add(String name, boolean phone, boolean service, long millis) {
            UUID id = UUID.randomUUID();
            // Each person's number is the name followed by "1" (so A is "A1"). The last value is
            // the call time passed to the engine.
            people.put(id, new CallEngine.Person(name, name + "1", true, phone, service, millis));
            states.put(name, new ArrayList<>());
            return id;
        }
        @Override public CallEngine.Person person(UUID id) { return people.get(id); }
        /**
         * views keeps only the latest view per player, while states keeps the full history.
         */
        @Override public void emit(UUID id, CallEngine.View view) { views.put(id, view); states.get(people.get(id).name()).add(view.state()); }
        @Override public void missed(UUID callee, String caller) { missed.add(people.get(callee).name() + " <- " + caller); }
        /**
         * Charges add up per player. For example, two charges of 200 and 200 are stored as 400.
         */
        @Override public void charge(UUID id, long millis) { charged.merge(id, millis, Long::sum); }
        @Override public void routes(Map<UUID, CallEngine.Route> next) { routes = next; }
    }

    @Test
    void engineRingTimeoutBusyVoicemailAndClosing() {
        Port port = new Port();
        CallEngine engine = new CallEngine(port);
        UUID a = port.add("A", true, true, -1), b = port.add("B", true, true, -1), c = port.add("C", true, true, -1), d = port.add("D", false, true, -1);
        // A rings B. C then dials the busy B and goes to voicemail. A, already in a call, then
        // dials C, and that produces no state for either of them.
        engine.dial(a, b, 0);
        engine.dial(c, b, 0);
        engine.dial(a, c, 500);
        // One millisecond before the timeout, nothing has been missed yet.
        engine.tick(CallEngine.RING_TIMEOUT_MS - 1);
        assertEquals(List.of(), port.missed);
        long t = CallEngine.RING_TIMEOUT_MS;
        // At RING_TIMEOUT_MS, B records a missed call from A with A's number, A moves to voicemail
        // and B closes.
        engine.tick(t);
        assertEquals(List.of("B <- A (A1)"), port.missed);
        // After ANSWERING_MS, voicemail moves to VOICEMAIL_END. The next tick, 2650 ms later,
        // closes it.
        engine.tick(t += CallEngine.ANSWERING_MS);
        engine.tick(t += 2650);
        // D has no phone, so A shows OUTGOING for OUTGOING_MS and then VOICEMAIL. D is never sent
        // any state.
        engine.dial(a, d, t);
        engine.tick(t + CallEngine.OUTGOING_MS);
        assertEquals(List.of(CallEngine.State.OUTGOING, CallEngine.State.VOICEMAIL, CallEngine.State.VOICEMAIL_END, CallEngine.State.CLOSED,
                CallEngine.State.OUTGOING, CallEngine.State.VOICEMAIL), port.states.get("A"));
        assertEquals(List.of(CallEngine.State.INCOMING, CallEngine.State.CLOSED), port.states.get("B"));
        assertEquals(List.of(CallEngine.State.VOICEMAIL, CallEngine.State.VOICEMAIL_END, CallEngine.State.CLOSED), port.states.get("C"), "busy callee");
        assertEquals(List.of(), port.states.get("D"), "a callee without a phone is never shown the call");
    }

    @Test
    void engineAnswerRejectHangupChargingAndEndStates() {
        Port port = new Port();
        CallEngine engine = new CallEngine(port);
        UUID a = port.add("A", true, true, 10_000), b = port.add("B", true, true, -1), c = port.add("C", true, true, 300), e = port.add("E", true, true, -1);
        engine.dial(a, b, 0);
        UUID call = port.views.get(a).callId();
        // The mute at 100 ms comes while the call is still ringing, so the call starts unmuted.
        engine.mute(a, call, true, 100);
        engine.answer(b, call, 1000);
        assertFalse(port.views.get(a).muted(), "mute waits for the call to be active");
        // The call became active at 1000 ms, so at 1400 ms each side is charged 1400 - 1000 = 400
        // ms.
        engine.tick(1400);
        assertEquals(400L, port.charged.get(a));
        assertEquals(400L, port.charged.get(b));
        assertEquals(b, port.routes.get(a).receiver());
        // Muting removes A's route, so A's voice is no longer sent to B.
        engine.mute(a, call, true, 1500);
        assertFalse(port.routes.containsKey(a));
        // B loses service. At 1600 ms B sees NO_SIGNAL, 9200 ms later the call ends, and END_MS
        // after that it closes with no routes left.
        port.people.put(b, new CallEngine.Person("B", "B1", true, true, false, -1));
        engine.tick(1600);
        engine.tick(1600 + 9200);
        engine.tick(1600 + 9200 + CallEngine.END_MS);
        assertEquals(List.of(CallEngine.State.INCOMING, CallEngine.State.ACTIVE, CallEngine.State.NO_SIGNAL, CallEngine.State.ENDED, CallEngine.State.CLOSED), port.states.get("B"));
        assertTrue(port.routes.isEmpty());
        engine.dial(c, e, 20_000);
        engine.answer(e, port.views.get(c).callId(), 20_000);
        // C has only 300 ms. Although 800 ms pass, the charge stops at 300 ms and the call ends.
        engine.tick(20_800);
        assertEquals(300L, port.charged.get(c), "charge capped by the time left");
        assertEquals(CallEngine.State.ENDED, port.views.get(e).state());
        engine.tick(20_800 + CallEngine.END_MS);
        engine.dial(e, c, 30_000);
        // E calls C and C rejects the call, which sends E to voicemail.
        engine.reject(c, port.views.get(e).callId(), 30_000);
        port.people.put(b, new CallEngine.Person("B", "B1", true, true, true, -1));
        engine.dial(a, b, 30_000);
        // A hangs up 100 ms into ringing. B, whose service was restored just before, gets a missed
        // call, and A's call ends.
        engine.hangup(a, port.views.get(a).callId(), 30_100);
        assertEquals(CallEngine.State.VOICEMAIL, port.views.get(e).state(), "rejected caller goes to voicemail");
        assertEquals(List.of("B <- A (A1)"), port.missed, "caller hanging up while ringing leaves a missed call");
        assertEquals(CallEngine.State.ENDED, port.views.get(a).state());
    }
}
