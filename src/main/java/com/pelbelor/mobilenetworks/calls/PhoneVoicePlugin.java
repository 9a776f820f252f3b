/*
 * Keeps proximity voice and phone-call voice apart using snapshots pushed into static volatile
 * fields. A microphone packet from a player with an unexpired route is forwarded as a static
 * packet on the call's channel to the route receiver. When speakerphone applies, it also goes as a
 * locational packet to each listener of the receiver's SpeakerTarget. A thread-local Forwarding
 * marks these sends so the sound handlers can check them again against current routes and cancel
 * any that no longer match. Proximity audio between call partners is cancelled, as are all group
 * creations and joins.
 */
package com.pelbelor.mobilenetworks.calls;

import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.client.CallClient;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PacketEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

@ForgeVoicechatPlugin
public final class PhoneVoicePlugin implements VoicechatPlugin {
    /**
     * Each field is replaced with a new immutable copy, so readers see either the whole old or the
     * whole new snapshot without locking.
     */
    private static volatile Map<UUID, CallEngine.Route> routes = Map.of();
    private static volatile Map<UUID, SpeakerTarget> speakers = Map.of();
    private static volatile Set<UUID> muted = Set.of();
    private static volatile boolean proximity, speakerphone;
    /**
     * Set only around the sends in microphone, so handlers that read it on that thread can tell
     * forwarded call audio from ordinary packets.
     */
    private static final ThreadLocal<Forwarding> forwarding = new ThreadLocal<>();

    @Override public String getPluginId() { return "mobilenetworks_calls"; }

    public static void updateRoutes(Map<UUID, CallEngine.Route> next) { routes = Map.copyOf(next); }
    public static Map<UUID, CallEngine.Route> routes() { return routes; }
    public static void updateMuted(Set<UUID> next) { muted = Set.copyOf(next); }
    public static void updateSpeakers(Map<UUID, SpeakerTarget> next) { speakers = Map.copyOf(next); }
    /**
     * Speakerphone can only be on while proximity is on.
     */
    public static void policy(boolean local, boolean speaker) { proximity = local; speakerphone = local && speaker; }
    public static void reset() { routes = Map.of(); speakers = Map.of(); muted = Set.of(); policy(false, false); }

    @Override
    public void registerEvents(EventRegistration events) {
        events.registerEvent(MicrophonePacketEvent.class, this::microphone, 1000);
        events.registerEvent(EntitySoundPacketEvent.class, this::proximityPacket, 1000);
        // A forwarded speaker packet must pass authorized and reach its intended listener; any
        // other locational packet falls under the proximity rules.
        events.registerEvent(LocationalSoundPacketEvent.class, event -> { Forwarding current = forwarding.get(); if (current != null && current.speaker != null) { if (!authorized(current) || !recipient(event, current.recipient)) event.cancel(); } else proximityPacket(event); }, 1000);
        // Static packets pass only as direct call forwards (no speaker target) that are still
        // authorized for their receiver.
        events.registerEvent(StaticSoundPacketEvent.class, event -> { Forwarding current = forwarding.get(); if (current == null || current.speaker != null || !authorized(current) || !recipient(event, current.recipient)) event.cancel(); }, 1000);
        events.registerEvent(CreateGroupEvent.class, Event::cancel, 1000);
        events.registerEvent(JoinGroupEvent.class, Event::cancel, 1000);
        events.registerEvent(VoicechatServerStoppedEvent.class, e -> reset());
        if (FMLEnvironment.dist == Dist.CLIENT) CallClient.registerVoiceEvents(events);
    }

    private void proximityPacket(SoundPacketEvent<?> event) {
        VoicechatConnection from = event.getSenderConnection(), to = event.getReceiverConnection();
        // Proximity off, a non-proximity source, a missing connection or a muted sender cancels
        // the packet.
        if (!proximity || !"proximity".equals(event.getSource()) || from == null || to == null || muted.contains(from.getPlayer().getUuid())) { event.cancel(); return; }
        CallEngine.Route route = routes.get(from.getPlayer().getUuid());
        // Proximity audio from a player to their unexpired call receiver is dropped, since that
        // receiver already gets the voice over the route.
        if (route != null && route.expiresAt() > PhoneCalls.now() && route.receiver().equals(to.getPlayer().getUuid())) event.cancel();
    }

    private void microphone(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection(); if (sender == null) { event.cancel(); return; }
        UUID id = sender.getPlayer().getUuid();
        // The original packet is cancelled when proximity is off, but call forwarding below still
        // runs unless the sender is muted.
        if (!proximity || muted.contains(id)) event.cancel();
        if (muted.contains(id)) return;
        CallEngine.Route route = routes.get(id); if (route == null || PhoneCalls.now() >= route.expiresAt()) return;
        VoicechatServerApi api = event.getVoicechat(); VoicechatConnection receiver = api.getConnectionOf(route.receiver());
        if (receiver == null || !receiver.isConnected()) return;
        // The marker is replaced for each speaker listener, and finally removes it so no stale
        // marker affects later events.
        forwarding.set(new Forwarding(id, route, route.receiver(), null));
        try {
            api.sendStaticSoundPacketTo(receiver, event.getPacket().staticSoundPacketBuilder().channelId(route.callId()).sender(id).build());
            SpeakerTarget target = speakers.get(id);
            // Speaker output needs the policy flag, the route's speakerphone, and an unexpired
            // target for the same call owned by the route receiver.
            if (!speakerphone || !route.speakerphone() || target == null || target.expiresAt <= PhoneCalls.now() || !target.callId.equals(route.callId()) || !target.owner.equals(route.receiver())) return;
            LocationalSoundPacket packet = event.getPacket().locationalSoundPacketBuilder().channelId(target.channel).sender(id).position(api.createPosition(target.x, target.y, target.z)).distance(target.range).build();
            for (UUID listener : target.listeners) {
                VoicechatConnection connection = api.getConnectionOf(listener);
                if (connection == null || !connection.isConnected()) continue; forwarding.set(new Forwarding(id, route, listener, target));
                api.sendLocationalSoundPacketTo(connection, packet); }
        } finally { forwarding.remove(); }
    }

    private static boolean recipient(PacketEvent<?> event, UUID recipient) { return event.getReceiverConnection() != null && recipient.equals(event.getReceiverConnection().getPlayer().getUuid()); }
    /**
     * Checks again at send time that the sender still routes to the same receiver on the same
     * call, unexpired and unmuted; speaker forwards also need speakerphone on, the same target
     * instance and a listed recipient.
     */
    private static boolean authorized(Forwarding forwarded) { CallEngine.Route current = routes.get(forwarded.sender); return current != null && PhoneCalls.now() < current.expiresAt() && !muted.contains(forwarded.sender) && current.callId().equals(forwarded.route.callId()) && current.receiver().equals(forwarded.route.receiver()) && (forwarded.speaker == null || speakerphone && current.speakerphone() && speakers.get(forwarded.sender) == forwarded.speaker && forwarded.speaker.expiresAt > PhoneCalls.now() && forwarded.speaker.listeners.contains(forwarded.recipient)); }

    public record SpeakerTarget(UUID owner, UUID callId, UUID channel, double x, double y, double z, float range, long expiresAt, List<UUID> listeners) {
        /**
         * Listeners are copied, so later changes to the list passed in do not affect the target.
         */
        public SpeakerTarget { listeners = List.copyOf(listeners); }
    }

    private record Forwarding(UUID sender, CallEngine.Route route, UUID recipient, SpeakerTarget speaker) {}
}
