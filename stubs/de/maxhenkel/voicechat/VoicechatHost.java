// Stand-in for the Simple Voice Chat host (host stub): registers plugins, fires their events and records what each player was sent.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import de.maxhenkel.voicechat.api.events.SoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.ClientManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class VoicechatHost {
    /** Proximity speech reaches players of the same level within this many blocks. */
    public static final float PROXIMITY_DISTANCE = 48.0F;
    private static final Map<Class<?>, List<Listener>> listeners = new HashMap<>();
    private static final Set<String> plugins = new HashSet<>();
    private static final Map<UUID, List<SoundPacket>> sent = new HashMap<>();
    private static final Map<String, Set<UUID>> groups = new HashMap<>();
    private static MinecraftServer server;
    private static Map<UUID, List<SoundPacket>> batch;

    private static final EventRegistration EVENTS = new EventRegistration() {
        @Override
        public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener, int priority) {
            List<Listener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
            list.add(new Listener(event -> listener.accept(type.cast(event)), priority));
            list.sort(Comparator.comparingInt(Listener::priority).reversed());
        }
    };

    private static final VoicechatServerApi API = new VoicechatServerApi() {
        @Override
        public Position createPosition(double x, double y, double z) {
            return new Position(x, y, z);
        }

        @Override
        public VoicechatConnection getConnectionOf(UUID player) {
            net.minecraft.server.level.ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(player);
            return online == null ? null : connection(online);
        }

        @Override
        public void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet) {
            deliver(new StaticSoundPacketEvent(this, null, receiver, packet, "plugin"));
        }

        @Override
        public void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet) {
            deliver(new LocationalSoundPacketEvent(this, null, receiver, packet, "plugin"));
        }
    };

    private VoicechatHost() {
    }

    /** Initializes the plugin and takes its listeners; a plugin id already registered is skipped. */
    public static void register(VoicechatPlugin plugin) {
        if (!plugins.add(plugin.getPluginId())) return;
        plugin.initialize(API);
        plugin.registerEvents(EVENTS);
    }

    public static void serverStarted(MinecraftServer started) {
        server = started;
    }

    /** Fires VoicechatServerStoppedEvent; groups are dropped, sent packets are kept. */
    public static void serverStopped() {
        post(new VoicechatServerStoppedEvent());
        server = null;
        groups.clear();
    }

    /**
     * The sender's client sends microphone audio: MicrophonePacketEvent fires (plugins may send
     * packets from it), then, unless it was cancelled, proximity speech goes to every other
     * player of the same level within PROXIMITY_DISTANCE as an EntitySoundPacketEvent with source
     * "proximity". Returns what each receiver got from this audio.
     */
    public static Map<UUID, List<SoundPacket>> microphone(net.minecraft.server.level.ServerPlayer sender, byte[] opus) {
        Map<UUID, List<SoundPacket>> got = new LinkedHashMap<>();
        batch = got;
        try {
            VoicechatConnection from = connection(sender);
            MicrophonePacketEvent event = new MicrophonePacketEvent(API, from, new MicrophonePacket(opus));
            post(event);
            // Group membership plays no part in who hears this here, unlike Simple Voice Chat,
            // where speech inside a group reaches its members.
            if (!event.isCancelled() && server != null)
                for (net.minecraft.server.level.ServerPlayer other : server.getPlayerList().getPlayers())
                    if (other != sender && other.level() == sender.level() && other.position().distanceTo(sender.position()) <= PROXIMITY_DISTANCE)
                        deliver(new EntitySoundPacketEvent(API, from, connection(other), new EntitySoundPacket(sender.getUUID(), opus, PROXIMITY_DISTANCE), "proximity"));
        } finally {
            batch = null;
        }
        return got;
    }

    /** Every packet delivered to the player so far, oldest first. */
    public static List<SoundPacket> sent(UUID receiver) {
        return List.copyOf(sent.getOrDefault(receiver, List.of()));
    }

    /** Fires CreateGroupEvent; if no listener cancels it the group exists with the player in it. */
    public static boolean createGroup(net.minecraft.server.level.ServerPlayer player, String name) {
        if (groups.containsKey(name) || !allowed(new CreateGroupEvent())) return false;
        groups.put(name, new HashSet<>(Set.of(player.getUUID())));
        return true;
    }

    /** Fires JoinGroupEvent for an existing group; true if the player joined. */
    public static boolean joinGroup(net.minecraft.server.level.ServerPlayer player, String name) {
        if (!groups.containsKey(name) || !allowed(new JoinGroupEvent())) return false;
        groups.get(name).add(player.getUUID());
        return true;
    }

    /**
     * The local player's microphone audio: nothing is sent while the client config is muted or
     * disabled; otherwise ClientSoundEvent fires. Returns the audio sent, or null.
     */
    public static short[] clientSend(short[] audio) {
        ClientConfig config = VoicechatClient.CLIENT_CONFIG;
        if (config.muted.get() || config.disabled.get()) return null;
        ClientSoundEvent event = new ClientSoundEvent(audio);
        post(event);
        return event.isCancelled() ? null : event.getRawAudio();
    }

    /**
     * The local client receives decoded audio (e.g. new ClientReceiveSoundEvent.StaticSound(id,
     * audio)): nothing plays while voice chat is disabled; otherwise the event fires and, if audio
     * is left, the channel of its id is open. Returns the audio played, or null.
     */
    public static short[] clientReceive(ClientReceiveSoundEvent event) {
        if (VoicechatClient.CLIENT_CONFIG.disabled.get()) return null;
        post(event);
        short[] audio = event.isCancelled() ? null : event.getRawAudio();
        if (audio != null) ClientManager.getClient().getAudioChannels().add(event.getId());
        return audio;
    }

    /** Fires NameTagIconRenderEvent; true if the voice icon is drawn. */
    public static boolean nameTagIcon() {
        return allowed(new NameTagIconRenderEvent());
    }

    private static boolean allowed(Event event) {
        post(event);
        return !event.isCancelled();
    }

    private static void deliver(SoundPacketEvent<?> event) {
        VoicechatConnection receiver = event.getReceiverConnection();
        post(event);
        if (event.isCancelled() || receiver == null || !receiver.isConnected()) return;
        UUID id = receiver.getPlayer().getUuid();
        sent.computeIfAbsent(id, k -> new ArrayList<>()).add(event.getPacket());
        if (batch != null) batch.computeIfAbsent(id, k -> new ArrayList<>()).add(event.getPacket());
    }

    /** Runs the listeners of the event's class, highest priority first, until one cancels it. */
    private static void post(Event event) {
        for (Listener listener : List.copyOf(listeners.getOrDefault(event.getClass(), List.of()))) {
            if (event.isCancelled()) return;
            listener.action.accept(event);
        }
    }

    private static VoicechatConnection connection(net.minecraft.server.level.ServerPlayer player) {
        return new Connection(new Player(player));
    }

    private record Listener(Consumer<Event> action, int priority) {
    }

    private record Player(net.minecraft.server.level.ServerPlayer player) implements ServerPlayer {
        @Override
        public UUID getUuid() {
            return player.getUUID();
        }
    }

    private record Connection(ServerPlayer player) implements VoicechatConnection {
        @Override
        public ServerPlayer getPlayer() {
            return player;
        }

        /** Connected while the player is online on the running server. */
        @Override
        public boolean isConnected() {
            return server != null && server.getPlayerList().getPlayer(player.getUuid()) != null;
        }
    }
}
