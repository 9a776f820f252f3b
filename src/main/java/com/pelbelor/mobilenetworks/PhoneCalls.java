/*
 * Connects the call engine to the server, its players and the voice plugin. The payload records
 * carry call actions, call state, voice policy, contacts, notifications and phone configuration,
 * and each writer uses fixed string limits that its reader must match. register wires up the
 * client-bound payloads and handles the three server-bound ones. A single CallEngine is created
 * lazily for the current server by ensure, and it calls back through its Port to look up players,
 * push views, store missed calls, charge call time and hand routes and mutes to the voice plugin.
 * tick drives the engine on every server tick. All fields are static and shared, and reset clears
 * them.
 */
package com.pelbelor.mobilenetworks;

import com.pelbelor.mobilenetworks.calls.CallCoverageCache;
import com.pelbelor.mobilenetworks.calls.CallEngine;
import com.pelbelor.mobilenetworks.calls.PhoneVoicePlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PhoneCalls {
    /**
     * The server the current engine was built for; ensure compares against it by identity to
     * detect a new server.
     */
    private static MinecraftServer server;
    private static CallEngine engine;
    /**
     * The last voice policy sent to clients; speakerPolicy is only true while proximity is
     * enabled.
     */
    private static boolean proximityPolicy;
    private static boolean speakerPolicy;
    /**
     * The time of each player's last accepted contacts request, in now() milliseconds, used for
     * throttling.
     */
    private static final Map<UUID, Long> contactRequests = new HashMap<>();
    private static final CallCoverageCache coverage = new CallCoverageCache();
    /**
     * Players whose logout is being handled; contacts skips them even while the player list still
     * returns them.
     */
    private static final Set<UUID> disconnecting = new HashSet<>();

    private PhoneCalls() {
    }

    /**
     * Milliseconds from the monotonic nanosecond clock, so wall-clock changes have no effect; only
     * differences between values mean anything, and every timestamp passed to the engine here
     * comes from this.
     */
    public static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public record CallActionPayload(String action, UUID id, boolean value) implements ModNetwork.NetworkPayload {
        /**
         * Field order and the 12-character limit must match read exactly, or decoding misreads or
         * rejects the packet.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeUtf(action, 12); b.writeUUID(id); b.writeBoolean(value); }
        static CallActionPayload read(FriendlyByteBuf b) { return new CallActionPayload(b.readUtf(12), b.readUUID(), b.readBoolean()); }
    }

    /**
     * The name and number limits (32 and 9) are repeated in read and in ContactsPayload, so
     * changing one means changing all of them.
     */
    public record CallStatePayload(CallEngine.View view) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) {
            b.writeUUID(view.callId());
            b.writeUUID(view.peer());
            b.writeUtf(view.name(), 32);
            b.writeUtf(view.number(), 9);
            b.writeEnum(view.state());
            b.writeLong(view.elapsedMillis());
            b.writeBoolean(view.muted());
            b.writeBoolean(view.speakerphone());
        }
        static CallStatePayload read(FriendlyByteBuf b) {
            return new CallStatePayload(new CallEngine.View(b.readUUID(), b.readUUID(), b.readUtf(32), b.readUtf(9), b.readEnum(CallEngine.State.class), b.readLong(), b.readBoolean(), b.readBoolean()));
        }
    }

    public record VoicePolicyPayload(boolean proximity, boolean speakerphone) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeBoolean(proximity); b.writeBoolean(speakerphone); }
        static VoicePolicyPayload read(FriendlyByteBuf b) { return new VoicePolicyPayload(b.readBoolean(), b.readBoolean()); }
    }

    public record CallNotificationPayload(String title, String text, boolean sound) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeUtf(title, 48); b.writeUtf(text, 256); b.writeBoolean(sound); }
        static CallNotificationPayload read(FriendlyByteBuf b) { return new CallNotificationPayload(b.readUtf(48), b.readUtf(256), b.readBoolean()); }
    }

    public record PlayerPhoneConfigPayload(BlockPos pos, UUID player, String action, String value) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeBlockPos(pos); b.writeUUID(player); b.writeUtf(action, 12); b.writeUtf(value, 12); }
        static PlayerPhoneConfigPayload read(FriendlyByteBuf b) { return new PlayerPhoneConfigPayload(b.readBlockPos(), b.readUUID(), b.readUtf(12), b.readUtf(12)); }
    }

    /**
     * Carries no data; the server decoder builds a fresh instance without reading anything.
     */
    public record ContactsRequestPayload() implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) {}
    }

    public record Contact(UUID id, String name, String number) {}

    public record ContactsPayload(List<Contact> contacts, String ownNumber, long remainingMillis) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) {
            b.writeVarInt(contacts.size());
            for (Contact c : contacts) { b.writeUUID(c.id); b.writeUtf(c.name, 32); b.writeUtf(c.number, 9); }
            b.writeUtf(ownNumber, 9);
            b.writeLong(remainingMillis);
        }
        static ContactsPayload read(FriendlyByteBuf b) {
            // The count is checked before the loop so that a corrupt size cannot make the reader
            // run through a huge number of entries; up to 10,000 contacts are accepted.
            int size = b.readVarInt(); if (size < 0 || size > 10_000) throw new IllegalArgumentException("Invalid contacts size");
            List<Contact> contacts = new ArrayList<>();
            for (int i = 0; i < size; i++) contacts.add(new Contact(b.readUUID(), b.readUtf(32), b.readUtf(9)));
            return new ContactsPayload(contacts, b.readUtf(9), b.readLong());
        }
    }

    static void register(PayloadRegistrar registrar) {
        ModNetwork.registerClient(registrar, CallStatePayload.class, CallStatePayload::read, "callState");
        ModNetwork.registerClient(registrar, VoicePolicyPayload.class, VoicePolicyPayload::read, "voicePolicy");
        ModNetwork.registerClient(registrar, ContactsPayload.class, ContactsPayload::read, "callContacts");
        ModNetwork.registerClient(registrar, CallNotificationPayload.class, CallNotificationPayload::read, "callNotification");
        ModNetwork.registerServer(registrar, ContactsRequestPayload.class, b -> new ContactsRequestPayload(), (p, ctx) -> {
            ServerPlayer player = ModNetwork.sender(ctx);
            if (player == null || !ModNetwork.hasPhone(player)) return;
            long now = now();
            // For example, if the last accepted request was at 10,000 ms, a request at 10,300 is
            // dropped (300 < 500), and one at 10,600 is accepted and becomes the new mark.
            if (now - contactRequests.getOrDefault(player.getUUID(), -1000L) < 500L) return;
            contactRequests.put(player.getUUID(), now);
            contacts(player);
        });
        ModNetwork.registerServer(registrar, CallActionPayload.class, CallActionPayload::read, (p, ctx) -> {
            ServerPlayer player = ModNetwork.sender(ctx);
            if (player == null) return;
            // Actions can arrive before the first tick has built the engine, so it is ensured
            // here.
            ensure(player.getServer());
            long now = now();
            // Unknown action strings fall through to the empty default and are ignored.
            switch (p.action()) {
                case "dial" -> engine.dial(player.getUUID(), p.id(), now);
                case "answer" -> engine.answer(player.getUUID(), p.id(), now);
                case "reject" -> engine.reject(player.getUUID(), p.id(), now);
                case "hangup" -> engine.hangup(player.getUUID(), p.id(), now);
                case "mute" -> engine.mute(player.getUUID(), p.id(), p.value(), now);
                // A request to turn the speaker off is always passed on, but a request to turn it
                // on becomes false while the server's speaker policy is off.
                case "speaker" -> engine.speakerphone(player.getUUID(), p.id(), p.value() && speakerPolicy, now);
                default -> {}
            }
        });
        ModNetwork.registerServer(registrar, PlayerPhoneConfigPayload.class, PlayerPhoneConfigPayload::read, (p, ctx) -> {
            ServerPlayer player = ModNetwork.sender(ctx);
            // Both actions require the sender to pass canManageServer for the block position in
            // the payload.
            if (player == null || !ModNetwork.canManageServer(player, p.pos)) return;
            MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
            if (p.action.equals("number")) {
                // A rejected number only produces a message; the config below is still sent back,
                // so the client shows the unchanged value.
                if (!data.setPhoneNumber(p.player, p.value)) player.sendSystemMessage(Translations.component("Numero no valido o ya asignado. Usa de 1 a 9 cifras."));
            } else if (p.action.equals("limit")) {
                // A value that is not an integer ends the handler without sending the config; a
                // valid one goes to setCallLimit and then to the reply.
                try { data.setCallLimit(player.serverLevel(), p.player, Integer.parseInt(p.value)); } catch (NumberFormatException ignored) { return; }
            }
            ModNetwork.sendServerPlayerConfig(player, p.pos, p.player);
        });
    }

    /**
     * Rebuilds only when the server instance differs or no engine exists. reset runs first, so
     * leftover state from an earlier server is dropped before the new engine and its Port are set.
     */
    private static void ensure(MinecraftServer current) {
        if (server == current && engine != null) return;
        reset(); server = current;
        engine = new CallEngine(new CallEngine.Port() {
            // An offline player gets a placeholder that is offline, has no phone and no service,
            // and has zero call time. For an online player, service needs an allowed selected
            // network and a coverage check, which receives the player, dimension, network and
            // time, with hasCallService as a supplier.
            @Override public CallEngine.Person person(UUID id) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                MobileNetworkData data = MobileNetworkData.get(server.overworld());
                if (player == null) return new CallEngine.Person("Desconectado", data.phoneNumber(id), false, false, false, 0L);
                String network = data.selectedNetworkId(player);
                boolean service = data.hasAllowedSelectedNetwork(player)
                        && coverage.service(id, player.serverLevel().dimension().location().toString(), network, now(),
                                () -> data.hasCallService(player));
                return new CallEngine.Person(player.getGameProfile().getName(), data.phoneNumber(id), true, ModNetwork.hasPhone(player), service,
                        data.callPlan(server.overworld(), id).remainingMillis());
            }

            // Every view is sent to the client. An incoming call also shows a chat line, and a
            // closed or ended call refreshes contacts, so the remaining call time shown is
            // updated.
            @Override public void emit(UUID id, CallEngine.View view) {
                ServerPlayer player = server.getPlayerList().getPlayer(id); if (player == null) return;
                ModNetwork.sendToPlayer(player, new CallStatePayload(view));
                if (view.state() == CallEngine.State.INCOMING) player.sendSystemMessage(Translations.component("%s te esta llamando.", view.name()));
                if (view.state() == CallEngine.State.CLOSED || view.state() == CallEngine.State.ENDED) contacts(player);
            }

            @Override public void missed(UUID id, String caller) {
                // Missed calls are stored, not sent; deliverMissed hands them over later when the
                // player has a phone.
                MobileNetworkData.get(server.overworld()).addMissedCall(id, "Llamada perdida de " + caller);
            }

            @Override public void charge(UUID id, long millis) {
                MobileNetworkData data = MobileNetworkData.get(server.overworld());
                // When consumeCallMillis returns true, the player, if online, also gets a
                // notification with sound.
                if (data.consumeCallMillis(server.overworld(), id, millis)) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    if (player != null) ModNetwork.sendToPlayer(player, new CallNotificationPayload("Tiempo de llamada",
                            "Te quedan 5 minutos o menos de llamadas en este periodo.", true));
                }
            }

            // Routes and mute sets go straight to the voice plugin.
            @Override public void routes(Map<UUID, CallEngine.Route> routes) { PhoneVoicePlugin.updateRoutes(routes); }
            @Override public void muted(Set<UUID> players) { PhoneVoicePlugin.updateMuted(players); }
        });
    }

    static void tick(MinecraftServer current) {
        // The policy is refreshed before the engine tick. Speakers refresh every 5 ticks, and
        // missed calls are delivered every 20 ticks to players with a phone.
        ensure(current); updatePolicy(current); engine.tick(now()); if (current.getTickCount() % 5 == 0) updateSpeakers(current);
        if (current.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : current.getPlayerList().getPlayers()) if (ModNetwork.hasPhone(player)) deliverMissed(player);
    }

    private static void deliverMissed(ServerPlayer player) {
        for (String missed : MobileNetworkData.get(player.serverLevel()).takeMissedCalls(player.getUUID()))
            ModNetwork.sendToPlayer(player, new CallNotificationPayload("Llamada perdida", missed, false));
    }

    /**
     * Builds the viewer's list from online players only, leaving out the viewer and anyone logging
     * out, and records every online player in the data along the way. Names sort
     * case-insensitively, so alice comes before Bob. The list is sent even without a phone; only
     * missed-call delivery needs one.
     */
    public static void contacts(ServerPlayer viewer) {
        MobileNetworkData data = MobileNetworkData.get(viewer.serverLevel());
        data.rememberPlayer(viewer);
        List<Contact> contacts = new ArrayList<>();
        for (ServerPlayer player : viewer.getServer().getPlayerList().getPlayers()) {
            data.rememberPlayer(player);
            if (!player.getUUID().equals(viewer.getUUID()) && !disconnecting.contains(player.getUUID())) {
                contacts.add(new Contact(player.getUUID(), player.getGameProfile().getName(), data.phoneNumber(player.getUUID())));
            }
        }
        contacts.sort(Comparator.comparing(Contact::name, String.CASE_INSENSITIVE_ORDER));
        ModNetwork.sendToPlayer(viewer, new ContactsPayload(contacts, data.phoneNumber(viewer.getUUID()),
                data.callPlan(viewer.serverLevel(), viewer.getUUID()).remainingMillis()));
        if (ModNetwork.hasPhone(viewer)) deliverMissed(viewer);
    }

    public static void logout(ServerPlayer player) {
        // The player is marked first, so contact refreshes caused by the disconnect, including the
        // engine ending their call, already leave them out.
        disconnecting.add(player.getUUID());
        if (engine != null) engine.disconnect(player.getUUID(), now());
        coverage.remove(player.getUUID()); contactRequests.remove(player.getUUID());
        // Every other player with a phone gets a new list without the departing player.
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers())
            if (!other.getUUID().equals(player.getUUID()) && ModNetwork.hasPhone(other)) contacts(other);
    }

    public static void login(ServerPlayer player) {
        ensure(player.getServer()); updatePolicy(player.getServer());
        // updatePolicy only broadcasts when the policy changes, so the joining player gets the
        // current policy sent directly.
        ModNetwork.sendToPlayer(player, new VoicePolicyPayload(proximityPolicy, speakerPolicy));
        // A player who logs back in is cleared from disconnecting before the refresh, so they
        // appear again in other players' lists.
        disconnecting.remove(player.getUUID());
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) if (ModNetwork.hasPhone(other)) contacts(other);
    }

    public static void reset() {
        if (engine != null) engine.clear();
        // The policies return to false, so the next updatePolicy broadcasts again if the config
        // enables them.
        engine = null; server = null; contactRequests.clear(); coverage.clear(); disconnecting.clear();
        proximityPolicy = false; speakerPolicy = false; PhoneVoicePlugin.reset();
    }

    private static void updatePolicy(MinecraftServer current) {
        // The plugin gets the policy on every call, but clients only get it when it changes.
        boolean proximity = VoiceConfig.PROXIMITY.get(); boolean speaker = proximity && VoiceConfig.SPEAKERPHONE.get();
        PhoneVoicePlugin.policy(proximity, speaker);
        if (proximity == proximityPolicy && speaker == speakerPolicy) return;
        proximityPolicy = proximity; speakerPolicy = speaker;
        for (ServerPlayer player : current.getPlayerList().getPlayers())
            ModNetwork.sendToPlayer(player, new VoicePolicyPayload(proximity, speaker));
    }

    private static void updateSpeakers(MinecraftServer current) {
        Map<UUID, PhoneVoicePlugin.SpeakerTarget> targets = new HashMap<>();
        // With the speaker policy off, the loop is skipped and an empty map is passed on.
        if (speakerPolicy) for (Map.Entry<UUID, CallEngine.Route> entry : PhoneVoicePlugin.routes().entrySet()) {
            // A route is only used if speakerphone is on, it has not expired, and its receiver is
            // online with a phone.
            CallEngine.Route route = entry.getValue(); if (!route.speakerphone() || route.expiresAt() <= now()) continue;
            ServerPlayer owner = current.getPlayerList().getPlayer(route.receiver()); if (owner == null || !ModNetwork.hasPhone(owner)) continue;
            double range = VoiceConfig.SPEAKER_RANGE.get();
            // The box inflated by range is trimmed to a sphere by squared distance. With range 8,
            // a player 7 blocks away on two axes is inside the box but is dropped, since 98 > 64.
            // The route's key player and the owner are excluded, and only the 32 nearest players
            // are kept.
            List<UUID> nearby = owner.serverLevel().getEntitiesOfClass(ServerPlayer.class, owner.getBoundingBox().inflate(range), p -> !p.getUUID().equals(entry.getKey()) && !p.getUUID().equals(owner.getUUID()) && p.distanceToSqr(owner) <= range * range).stream()
                    .sorted(Comparator.comparingDouble(p -> p.distanceToSqr(owner))).limit(32).map(Entity::getUUID).toList();
            if (nearby.isEmpty()) continue;
            // A name-based UUID built from the call id and the owner gives the same channel on
            // every refresh of the same call.
            UUID channel = UUID.nameUUIDFromBytes((route.callId() + ":speaker:" + owner.getUUID()).getBytes(StandardCharsets.UTF_8));
            // Targets expire 750 ms ahead, which is longer than the nominal 250 ms of the 5-tick
            // refresh, so a live speaker is renewed before it lapses.
            targets.put(entry.getKey(), new PhoneVoicePlugin.SpeakerTarget(owner.getUUID(), route.callId(), channel, owner.getX(), owner.getEyeY(), owner.getZ(), (float) range, now() + 750, nearby));
        }
        PhoneVoicePlugin.updateSpeakers(targets);
    }

}
