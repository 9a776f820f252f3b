// Stand-in for the host (NeoForge): the network between the one server and the local client in this JVM. Each
// payload is encoded with its registered StreamCodec into a Netty buffer and decoded again before
// its handler runs: client-bound ones on the client tick (or, for players without a client, kept
// in ServerPlayer.sent), server-bound ones on the server tick.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Registration> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration> TO_SERVER = new HashMap<>();
    /** The local client: its server-side player, its own player and its main-thread queue. */
    private static ServerPlayer localPlayer;
    private static Player clientPlayer;
    private static Consumer<Runnable> clientThread;

    private PacketDistributor() {
    }

    public static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toClient) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Registration(codec, handler));
    }

    public static int registered() {
        return TO_CLIENT.size() + TO_SERVER.size();
    }

    public static void connectClient(ServerPlayer serverSide, Player clientSide, Consumer<Runnable> mainThread) {
        localPlayer = serverSide;
        clientPlayer = clientSide;
        clientThread = mainThread;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        receiveFromClient(localPlayer, payload);
    }

    /** Hands the server a payload as if this player's client had sent it; it is handled on the next server tick. */
    public static void receiveFromClient(ServerPlayer sender, CustomPacketPayload payload) {
        CustomPacketPayload copy = transfer(TO_SERVER, payload);
        sender.getServer().execute(() -> handle(TO_SERVER, copy, sender));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = transfer(TO_CLIENT, payload);
        if (player == localPlayer && clientThread != null) {
            clientThread.accept(() -> handle(TO_CLIENT, copy, clientPlayer));
        } else {
            // Payloads for any player but the connected client are kept in player.sent, unlike
            // NeoForge, which sends them over that player's connection.
            player.sent.add(copy);
        }
    }

    private static Registration registration(Map<ResourceLocation, Registration> direction, CustomPacketPayload payload) {
        Registration registration = direction.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload transfer(Map<ResourceLocation, Registration> direction, CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration(direction, payload).codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static void handle(Map<ResourceLocation, Registration> direction, CustomPacketPayload payload, Player player) {
        ((IPayloadHandler<CustomPacketPayload>) registration(direction, payload).handler()).handle(payload, () -> player);
    }
}
