/*
 * Handles the mod's client–server packet traffic and the server-side logic behind phones, antenna
 * blocks and server blocks. registerPayloads registers the payloads declared here and lets five
 * other network classes register theirs on the same registrar. Each payload's wire id comes from
 * its record name, and each is decoded through the record's static read method. Client-bound
 * payloads are passed by reflection to a client handler class; server-bound ones run on the main
 * thread through the handle methods. Those methods check reach, block type and permission, change
 * MobileNetworkData, then reply with a refreshed screen payload. Static maps hold short-lived
 * state (queued texts, per-player service and stable-signal caches, timed server-block access
 * grants), which serverTick ages and reset clears.
 */
package com.pelbelor.mobilenetworks;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    /**
     * Action codes for AntennaActionPayload.action, dispatched in handleAntennaAction. Any other
     * value changes nothing but still reopens the antenna screen.
     */
    public static final int ANTENNA_ADD_NETWORK = 0;
    public static final int ANTENNA_LINK_NETWORK = 1;
    public static final int ANTENNA_SET_TIER = 2;
    public static final int ANTENNA_SET_POWER = 3;
    /**
     * Action codes shared by NetworkConfigActionPayload and ServerNetworkActionPayload. They
     * overlap the antenna codes numerically, but they travel in different payloads, so the values
     * never meet in one switch. handleNetworkConfigAction acts only on rename, unlink and
     * set-tier; handleServerNetworkAction also handles app name, enabled and delete.
     */
    public static final int NETWORK_RENAME = 0;
    public static final int NETWORK_UNLINK = 1;
    public static final int NETWORK_SET_TIER = 2;
    public static final int NETWORK_SET_APP_NAME = 3;
    public static final int NETWORK_SET_ENABLED = 4;
    /**
     * Link codes used only by handleServerNetworkAction. They are tested before the check that the
     * server already controls the network, because linking targets a network the server does not
     * control yet.
     */
    public static final int SERVER_LINK_NETWORK = 5;
    public static final int SERVER_UNLINK_NETWORK = 6;
    public static final int NETWORK_DELETE = 7;

    /**
     * Version string handed to the registrar for every payload registered through it, including
     * those of the five classes called in registerPayloads; both sides must agree on the field
     * layouts registered under it.
     */
    private static final String PROTOCOL_VERSION = "11";
    /**
     * Texts waiting for their due tick, kept in send order. handleSendMessage fills it, serverTick
     * drains it, and deleting a network prunes it by networkId.
     */
    private static final List<PendingMessage> PENDING_MESSAGES = new ArrayList<>();
    /**
     * Last known messaging service per player, stamped with the overworld tick it was recorded at.
     * hasMessageService reads it within a 40-tick window.
     */
    private static final Map<UUID, ServiceState> SERVICE_CACHE = new HashMap<>();
    /**
     * Whether each player's last scan showed a non-emergency signal. sendScanResults compares
     * against it so a drop to emergency-only is warned about once.
     */
    private static final Map<UUID, Boolean> STABLE_SIGNAL_CACHE = new HashMap<>();
    /**
     * Holds at most one grant per player UUID, so unlocking a second server replaces the grant for
     * the first.
     */
    private static final Map<UUID, ServerAccess> SERVER_ACCESS = new HashMap<>();
    /**
     * 12,000 ticks, which is ten minutes at the standard 20 ticks per second, measured on
     * overworld game time.
     */
    private static final long SERVER_ACCESS_TICKS = 12_000L;
    /**
     * Overworld tick of the last resetMessagePlans call. Because it starts at zero, the first
     * reset runs once game time reaches 100.
     */
    private static long lastPlanResetCheck;

    private ModNetwork() {
    }

    /**
     * Each client-bound entry names a static method on the client handler class. That method must
     * exist with that exact payload parameter type, or runClient throws when the payload arrives.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        PhoneCalls.register(registrar);
        GramNetwork.register(registrar);
        MapsNetwork.register(registrar);
        MessagesNetwork.register(registrar);
        BillingNetwork.register(registrar);
        registerClient(registrar, OpenPhonePayload.class, OpenPhonePayload::read, "openPhone");
        registerClient(registrar, ScanNetworksResultPayload.class, ScanNetworksResultPayload::read, "scanResults");
        registerClient(registrar, OpenAntennaPayload.class, OpenAntennaPayload::read, "openAntenna");
        registerClient(registrar, OpenServerPasswordPayload.class, OpenServerPasswordPayload::read, "openServerPassword");
        registerClient(registrar, OpenServerPayload.class, OpenServerPayload::read, "openServer");
        registerClient(registrar, ServerNetworkTierPayload.class, ServerNetworkTierPayload::read, "serverNetworkTier");
        registerClient(registrar, OpenServerPlayerPayload.class, OpenServerPlayerPayload::read, "openServerPlayer");
        registerClient(registrar, PhoneAppInfoPayload.class, PhoneAppInfoPayload::read, "phoneAppInfo");
        registerClient(registrar, OpenUsersPayload.class, OpenUsersPayload::read, "openUsers");
        registerClient(registrar, MessageClientPayload.class, MessageClientPayload::read, "receiveMessage");
        registerClient(registrar, MessageStatusPayload.class, MessageStatusPayload::read, "messageStatus");

        registerServer(registrar, ScanNetworksRequestPayload.class, ScanNetworksRequestPayload::read, ModNetwork::handleScanRequest);
        registerServer(registrar, SelectNetworkPayload.class, SelectNetworkPayload::read, ModNetwork::handleSelectNetwork);
        registerServer(registrar, AntennaActionPayload.class, AntennaActionPayload::read, ModNetwork::handleAntennaAction);
        registerServer(registrar, NetworkUsersRequestPayload.class, NetworkUsersRequestPayload::read, ModNetwork::handleNetworkUsersRequest);
        registerServer(registrar, ToggleNetworkUserPayload.class, ToggleNetworkUserPayload::read, ModNetwork::handleToggleNetworkUser);
        registerServer(registrar, NetworkConfigActionPayload.class, NetworkConfigActionPayload::read, ModNetwork::handleNetworkConfigAction);
        registerServer(registrar, ServerPasswordPayload.class, ServerPasswordPayload::read, ModNetwork::handleServerPassword);
        registerServer(registrar, ServerNetworkActionPayload.class, ServerNetworkActionPayload::read, ModNetwork::handleServerNetworkAction);
        registerServer(registrar, ServerPlayerRequestPayload.class, ServerPlayerRequestPayload::read, ModNetwork::handleServerPlayerRequest);
        registerServer(registrar, ServerPlayerNetworkPayload.class, ServerPlayerNetworkPayload::read, ModNetwork::handleServerPlayerNetwork);
        registerServer(registrar, ServerPlayerPlanPayload.class, ServerPlayerPlanPayload::read, ModNetwork::handleServerPlayerPlan);
        registerServer(registrar, ServerPlayerRolePayload.class, ServerPlayerRolePayload::read, ModNetwork::handleServerPlayerRole);
        registerServer(registrar, PhoneAppRequestPayload.class, PhoneAppRequestPayload::read, ModNetwork::handlePhoneAppRequest);
        registerServer(registrar, SendMessagePayload.class, SendMessagePayload::read, ModNetwork::handleSendMessage);
        registerServer(registrar, SendSosPayload.class, SendSosPayload::read, ModNetwork::handleSendSos);
    }

    /**
     * Client-bound payloads carry only a method name. The call is deferred with enqueueWork so the
     * reflective dispatch runs on the client main thread rather than the network thread.
     */
    static <T extends NetworkPayload> void registerClient(PayloadRegistrar registrar, Class<T> type, Function<FriendlyByteBuf, T> decoder, String clientMethod) {
        registrar.playToClient(payloadType(type), streamCodec(decoder), (payload, context) ->
                context.enqueueWork(() -> runClient(clientMethod, payload)));
    }

    /**
     * Server handlers are also deferred to the server main thread, which is why the static maps in
     * this class are used without locking.
     */
    static <T extends NetworkPayload> void registerServer(PayloadRegistrar registrar, Class<T> type, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, IPayloadContext> handler) {
        registrar.playToServer(payloadType(type), streamCodec(decoder), (payload, context) ->
                context.enqueueWork(() -> handler.accept(payload, context)));
    }

    public static void sendToServer(NetworkPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    static void sendToPlayer(ServerPlayer player, NetworkPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * The id is built from the class's simple name, the same way NetworkPayload.type() builds it
     * for an instance, so the registered codec and each sent instance resolve to the same channel.
     */
    @SuppressWarnings("unchecked")
    private static <T extends NetworkPayload> CustomPacketPayload.Type<T> payloadType(Class<T> type) {
        return new CustomPacketPayload.Type<>(id(payloadPath(type)));
    }

    /**
     * Encoding calls the payload's own write method, and decoding calls the given read function.
     * The two must handle fields in the same order and with the same string limits, or the stream
     * falls out of step.
     */
    private static <T extends NetworkPayload> StreamCodec<RegistryFriendlyByteBuf, T> streamCodec(Function<FriendlyByteBuf, T> decoder) {
        return StreamCodec.of((buffer, payload) -> payload.write(buffer), decoder::apply);
    }

    /**
     * Returns null for anything that is not a server player, and every handler drops the packet in
     * that case.
     */
    static ServerPlayer sender(IPayloadContext context) {
        return context.player() instanceof ServerPlayer player ? player : null;
    }

    /**
     * The player is recorded and billing is refreshed before the phone opens. Scan results and
     * contacts follow, so the newly opened phone shows current data.
     */
    public static void openPhone(ServerPlayer player) {
        MobileNetworkData.get(player.serverLevel()).rememberPlayer(player);
        BillingNetwork.refreshPlayer(player, MobileNetworkData.get(player.serverLevel()));
        sendToPlayer(player, new OpenPhonePayload());
        sendScanResults(player);
        PhoneCalls.contacts(player);
    }

    /**
     * ensureAntenna runs first so the data has an entry for the block before the control check and
     * configFor read it. When a server controls any network on this antenna, a non-administrator
     * gets a chat notice instead of the screen.
     */
    public static void openAntennaConfig(ServerPlayer player, BlockPos pos, AntennaKind kind) {
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        data.ensureAntenna(player.serverLevel(), pos, kind);
        if (data.antennaHasControlledNetwork(player.serverLevel(), pos)
                && !data.isAdministrator(player.getUUID())) {
            player.sendSystemMessage(Translations.component("Esta antena se administra desde un servidor.")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        MobileNetworkData.AntennaConfig config = data.configFor(player.serverLevel(), pos, kind);
        sendToPlayer(player, new OpenAntennaPayload(config.pos(), config.kind(), config.maxTier(), config.powered(),
                config.ownNetworks(), config.detectedNetworks()));
    }

    public static void openServerSetup(ServerPlayer player, BlockPos pos) {
        sendToPlayer(player, new OpenServerPasswordPayload(pos, true));
    }

    /**
     * With no stored password, the player is sent to the setup prompt, so the first visitor
     * chooses the password.
     */
    public static void openServerEntry(ServerPlayer player, BlockPos pos) {
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        data.rememberPlayer(player);
        if (data.serverHasPassword(player.serverLevel(), pos)) {
            sendToPlayer(player, new OpenServerPasswordPayload(pos, false));
        } else {
            openServerSetup(player, pos);
        }
    }

    /**
     * Sends the controlled networks, the available networks and all registered players. This is
     * the screen resent after most server actions.
     */
    public static void openServerConfig(ServerPlayer player, BlockPos pos) {
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        data.rememberPlayer(player);
        sendToPlayer(player, new OpenServerPayload(pos, data.controlledServerNetworks(player.serverLevel(), pos),
                data.availableServerNetworks(player.serverLevel(), pos), data.registeredPlayers()));
    }

    /**
     * Removes the grant of every player that points at this block in this dimension, matching on
     * the dimension id string and the position. A server replaced at the same spot therefore needs
     * a fresh password entry.
     */
    public static void clearServerAccess(ServerLevel level, BlockPos pos) {
        String dimension = level.dimension().location().toString();
        SERVER_ACCESS.entrySet().removeIf(entry -> entry.getValue().dimension().equals(dimension) && entry.getValue().pos().equals(pos));
    }

    /**
     * Empties all static state. lastPlanResetCheck goes back to zero, so plan checks restart from
     * game time 100.
     */
    public static void reset() {
        PENDING_MESSAGES.clear(); SERVICE_CACHE.clear(); STABLE_SIGNAL_CACHE.clear(); SERVER_ACCESS.clear(); lastPlanResetCheck = 0L;
    }

    /**
     * The other systems tick first. Then plan resets run at most once per 100 overworld ticks, and
     * expired grants are swept only on ticks divisible by 200. canManageServer checks expiry
     * itself, so the sweep only frees memory. Last, due messages are delivered.
     */
    public static void serverTick(MinecraftServer server) {
        BillingNetwork.tick(server);
        PhoneCalls.tick(server);
        GramNetwork.tick(server);
        long now = server.overworld().getGameTime();
        // Example: with the last check at 1000, a tick at 1099 gives 99 and skips; at 1100 the
        // difference reaches 100 and the reset runs.
        if (now - lastPlanResetCheck >= 100L) {
            lastPlanResetCheck = now;
            MobileNetworkData.get(server.overworld()).resetMessagePlans(server.overworld());
        }
        if (now % 200L == 0L && !SERVER_ACCESS.isEmpty()) {
            SERVER_ACCESS.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        }
        if (PENDING_MESSAGES.isEmpty()) {
            return;
        }
        // Removing through the iterator before delivery keeps the loop valid. Messages not yet due
        // stay queued in their original order. Example: a message due at 1060 stays at tick 1059
        // and is delivered at 1060.
        Iterator<PendingMessage> iterator = PENDING_MESSAGES.iterator();
        while (iterator.hasNext()) {
            PendingMessage message = iterator.next();
            if (message.dueTick() > now) {
                continue;
            }
            iterator.remove();
            deliverPendingMessage(server, message);
        }
    }

    private static void handleScanRequest(ScanNetworksRequestPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player != null) {
            sendScanResults(player);
        }
    }

    /**
     * Selection runs first; then the caches are invalidated and billing refreshed, so the rescan
     * reflects the new choice. A blank id never produces the error text, and the error is sent
     * only when the network's name can be found.
     */
    private static void handleSelectNetwork(SelectNetworkPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player != null) {
            MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
            boolean selected = data.selectNetwork(player, payload.networkId());
            invalidateService(player.getUUID());
            BillingNetwork.refreshPlayer(player, data);
            if (!payload.networkId().isBlank() && !selected) {
                data.networkName(payload.networkId()).ifPresent(name ->
                        sendMobile(player, new MessageClientPayload("Sistema", "", "Error al registrarse en la red (" + name + "). Intentalo de nuevo mas tarde.", true)));
            }
            sendScanResults(player);
        }
    }

    /**
     * Rejects blocks that are not antennas and players more than 16 blocks away (squared distance
     * over 256). Example: 10 blocks across and 13 up gives 100 + 169 = 269, so the action is
     * dropped.
     */
    private static void handleAntennaAction(AntennaActionPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        AntennaKind kind = kindAt(level, payload.pos());
        if (kind == null || player.blockPosition().distSqr(payload.pos()) > 256.0D) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(level);
        if (!canManageAntenna(player, payload.pos(), kind, data)) {
            return;
        }
        switch (payload.action()) {
            case ANTENNA_ADD_NETWORK -> data.addNetwork(level, payload.pos(), kind, payload.value(), player);
            case ANTENNA_LINK_NETWORK -> data.linkNetwork(level, payload.pos(), kind, payload.value());
            case ANTENNA_SET_TIER -> data.setAntennaTier(level, payload.pos(), kind, SignalTier.byName(payload.value()));
            // parseBoolean gives true only for "true", in any letter case; any other value turns
            // power off.
            case ANTENNA_SET_POWER -> data.setAntennaPowered(level, payload.pos(), kind, Boolean.parseBoolean(payload.value()));
            default -> {
            }
        }
        // The screen is reopened even for unknown action codes, so the client always receives
        // fresh state.
        openAntennaConfig(player, payload.pos(), kind);
    }

    /**
     * For server blocks, the player needs a live password grant and the server must control the
     * network. For antennas, the player needs manage rights and the network must be on the
     * antenna. The 16-block distance check applies to both.
     */
    private static void handleNetworkUsersRequest(NetworkUsersRequestPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        AntennaKind kind = kindAt(level, payload.pos());
        MobileNetworkData data = MobileNetworkData.get(level);
        boolean serverBlock = isServerBlock(level, payload.pos());
        if (player.blockPosition().distSqr(payload.pos()) > 256.0D) {
            return;
        }
        if (serverBlock) {
            if (!canManageServer(player, payload.pos())
                    || !data.serverControlsNetwork(level, payload.pos(), payload.networkId())) {
                return;
            }
        } else if (!canManageAntenna(player, payload.pos(), kind, data)
                || !data.networkIsOnAntenna(level, payload.pos(), payload.networkId())) {
            return;
        }
        sendNetworkUsers(player, payload.pos(), payload.networkId());
    }

    /**
     * Uses the same access gate as the users request. When access is revoked from an online player
     * who has that network selected, the selection is cleared, the player is warned and service is
     * marked off in the cache. Message broadcasts then skip that player for the next 40 ticks
     * without recomputing.
     */
    private static void handleToggleNetworkUser(ToggleNetworkUserPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        AntennaKind kind = kindAt(level, payload.pos());
        MobileNetworkData data = MobileNetworkData.get(level);
        boolean serverBlock = isServerBlock(level, payload.pos());
        if (player.blockPosition().distSqr(payload.pos()) > 256.0D) {
            return;
        }
        if (serverBlock) {
            if (!canManageServer(player, payload.pos())
                    || !data.serverControlsNetwork(level, payload.pos(), payload.networkId())) {
                return;
            }
        } else if (!canManageAntenna(player, payload.pos(), kind, data)
                || !data.networkIsOnAntenna(level, payload.pos(), payload.networkId())) {
            return;
        }
        data.setUserAllowed(payload.networkId(), payload.playerId(), payload.allowed());
        if (!payload.allowed()) {
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(payload.playerId());
            String networkName = data.networkName(payload.networkId()).orElse("");
            if (target != null && payload.networkId().equals(data.selectedNetworkId(target))) {
                data.clearSelection(target.getUUID(), payload.networkId());
                warnNetworkUnavailable(target, networkName);
                // The cache entry is stamped with the current overworld tick, so hasMessageService
                // treats it as fresh.
                SERVICE_CACHE.put(target.getUUID(), new ServiceState(false,
                        level.getServer().overworld().getGameTime()));
                if (hasPhone(target)) {
                    sendScanResults(target);
                }
            }
        }
        sendNetworkUsers(player, payload.pos(), payload.networkId());
    }

    /**
     * Uses the same access gate as the users request, applies the action, then reopens a screen:
     * the server screen for server blocks, the users list when keepUsersOpen is set, and otherwise
     * the antenna screen.
     */
    private static void handleNetworkConfigAction(NetworkConfigActionPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        AntennaKind kind = kindAt(level, payload.pos());
        MobileNetworkData data = MobileNetworkData.get(level);
        boolean serverBlock = isServerBlock(level, payload.pos());
        if (player.blockPosition().distSqr(payload.pos()) > 256.0D) {
            return;
        }
        if (serverBlock) {
            if (!canManageServer(player, payload.pos())
                    || !data.serverControlsNetwork(level, payload.pos(), payload.networkId())) {
                return;
            }
        } else if (!canManageAntenna(player, payload.pos(), kind, data)
                || !data.networkIsOnAntenna(level, payload.pos(), payload.networkId())) {
            return;
        }
        switch (payload.action()) {
            case NETWORK_RENAME -> data.renameNetwork(payload.networkId(), payload.value());
            // Unlinking works only on antennas. On a server block the packet ends here with no
            // reply, and on an antenna it returns after reopening the antenna screen.
            case NETWORK_UNLINK -> {
                if (serverBlock) {
                    return;
                }
                data.unlinkNetwork(level, payload.pos(), payload.networkId());
                openAntennaConfig(player, payload.pos(), kind);
                return;
            }
            // On a server block the tier changes on every antenna that carries the network; on an
            // antenna only that antenna's entry changes.
            case NETWORK_SET_TIER -> {
                if (serverBlock) {
                    data.setNetworkTierEverywhere(payload.networkId(), SignalTier.byName(payload.value()));
                } else {
                    data.setNetworkTier(level, payload.pos(), kind, payload.networkId(), SignalTier.byName(payload.value()));
                }
            }
            // The app-name, enabled and delete codes change nothing on this path and only reopen
            // the screen.
            default -> {
            }
        }
        if (serverBlock) {
            openServerConfig(player, payload.pos());
        } else if (payload.keepUsersOpen()) {
            sendNetworkUsers(player, payload.pos(), payload.networkId());
        } else {
            openAntennaConfig(player, payload.pos(), kind);
        }
    }

    /**
     * Only reach and block type are checked here, not a grant, because this packet is how a grant
     * is obtained.
     */
    private static void handleServerPassword(ServerPasswordPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null || !canReachServer(player, payload.pos())) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        if (payload.setup()) {
            // A setup request for a server that already has a password is turned into the entry
            // prompt, so setup cannot replace an existing password.
            if (data.serverHasPassword(player.serverLevel(), payload.pos())) {
                sendToPlayer(player, new OpenServerPasswordPayload(payload.pos(), false));
                return;
            }
            // Setup fails when the two entries differ or setServerPassword returns false. The
            // player then gets a chat notice and the setup prompt again.
            if (!payload.password().equals(payload.confirmPassword())
                    || !data.setServerPassword(player.serverLevel(), payload.pos(), payload.password())) {
                player.sendSystemMessage(Translations.component("La contraseña del servidor no coincide o está vacía.")
                        .withStyle(ChatFormatting.GOLD));
                openServerSetup(player, payload.pos());
                return;
            }
            // Setting the password also grants access, so the creator goes straight to the config
            // screen.
            grantServerAccess(player, payload.pos());
            openServerConfig(player, payload.pos());
            return;
        }
        // A correct password grants access for SERVER_ACCESS_TICKS; a wrong one sends a red chat
        // notice and reopens the entry prompt without a grant.
        if (data.checkServerPassword(player.serverLevel(), payload.pos(), payload.password())) {
            grantServerAccess(player, payload.pos());
            openServerConfig(player, payload.pos());
        } else {
            player.sendSystemMessage(Translations.component("Contraseña incorrecta.").withStyle(ChatFormatting.RED));
            sendToPlayer(player, new OpenServerPasswordPayload(payload.pos(), false));
        }
    }

    /**
     * The grant check covers every action below. Link and unlink skip the control check; every
     * other action needs this server to control the network.
     */
    private static void handleServerNetworkAction(ServerNetworkActionPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null || !canManageServer(player, payload.pos())) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        if (payload.action() == SERVER_LINK_NETWORK) {
            data.linkNetworkToServer(player.serverLevel(), payload.pos(), payload.networkId());
            openServerConfig(player, payload.pos());
            return;
        }
        if (payload.action() == SERVER_UNLINK_NETWORK) {
            data.unlinkNetworkFromServer(player.serverLevel(), payload.pos(), payload.networkId());
            openServerConfig(player, payload.pos());
            return;
        }
        // Example: a network listed as available but not yet linked can be linked, but a rename
        // sent for it here is ignored until it is linked.
        if (!data.serverControlsNetwork(player.serverLevel(), payload.pos(), payload.networkId())) {
            return;
        }
        switch (payload.action()) {
            case NETWORK_RENAME -> data.renameNetwork(payload.networkId(), payload.value());
            case NETWORK_SET_APP_NAME -> data.setNetworkAppName(payload.networkId(), payload.value());
            case NETWORK_SET_ENABLED -> data.setNetworkEnabled(payload.networkId(), Boolean.parseBoolean(payload.value()));
            case NETWORK_DELETE -> {
                // Deletion requires the literal confirmation word from the client
                if (!"delete".equals(payload.value())) {
                    return;
                }
                // After deletion, queued texts for that network are dropped and both caches are
                // emptied for all players. Every online phone holder then gets a rescan so no
                // phone keeps showing the deleted network.
                data.deleteNetwork(payload.networkId());
                PENDING_MESSAGES.removeIf(message -> message.networkId().equals(payload.networkId()));
                SERVICE_CACHE.clear();
                STABLE_SIGNAL_CACHE.clear();
                for (ServerPlayer target : player.getServer().getPlayerList().getPlayers()) {
                    if (hasPhone(target)) {
                        sendScanResults(target);
                    }
                }
            }
            // Returns without resending the full server screen; only the changed tier goes back to
            // the requesting player.
            case NETWORK_SET_TIER -> {
                SignalTier tier = SignalTier.byName(payload.value());
                data.setNetworkTierEverywhere(payload.networkId(), tier);
                sendToPlayer(player, new ServerNetworkTierPayload(payload.pos(), payload.networkId(), tier));
                return;
            }
            default -> {
            }
        }
        openServerConfig(player, payload.pos());
    }

    /**
     * The target's details are sent only if the target is a registered player; an unknown UUID
     * gets no reply.
     */
    private static void handleServerPlayerRequest(ServerPlayerRequestPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null || !canManageServer(player, payload.pos())) {
            return;
        }
        sendServerPlayerConfig(player, payload.pos(), payload.playerId());
    }

    /**
     * The target need not be online. If they are online, have this network selected and lose
     * access, they are dropped from it as in handleToggleNetworkUser.
     */
    private static void handleServerPlayerNetwork(ServerPlayerNetworkPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null || !canManageServer(player, payload.pos())) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        if (!data.serverControlsNetwork(player.serverLevel(), payload.pos(), payload.networkId())) {
            return;
        }
        data.setUserAllowed(payload.networkId(), payload.playerId(), payload.allowed());
        ServerPlayer target = player.serverLevel().getServer().getPlayerList().getPlayer(payload.playerId());
        if (!payload.allowed() && target != null && payload.networkId().equals(data.selectedNetworkId(target))) {
            String networkName = data.networkName(payload.networkId()).orElse("");
            data.clearSelection(target.getUUID(), payload.networkId());
            warnNetworkUnavailable(target, networkName);
            SERVICE_CACHE.put(target.getUUID(), new ServiceState(false,
                    player.serverLevel().getServer().overworld().getGameTime()));
            if (hasPhone(target)) {
                sendScanResults(target);
            }
        }
        sendServerPlayerConfig(player, payload.pos(), payload.playerId());
    }

    /**
     * The limit is handed to setPlayerMessageLimit as received, and the player panel is resent
     * with the resulting plan.
     */
    private static void handleServerPlayerPlan(ServerPlayerPlanPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null || !canManageServer(player, payload.pos())) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        data.setPlayerMessageLimit(player.serverLevel(), payload.playerId(), payload.limit());
        sendServerPlayerConfig(player, payload.pos(), payload.playerId());
    }

    private static void handleServerPlayerRole(ServerPlayerRolePayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        // The administrator role holds on every antenna, so only server operators may change it.
        if (player == null || !canManageServer(player, payload.pos()) || !player.hasPermissions(2)) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        data.setPlayerAdministrator(payload.playerId(), payload.administrator());
        sendServerPlayerConfig(player, payload.pos(), payload.playerId());
    }

    /**
     * When there is no selected signal, no app name or only emergency service, this sends an info
     * payload marked disconnected, with no app name and zero counts. Otherwise it sends the
     * player's remaining quota.
     */
    private static void handlePhoneAppRequest(PhoneAppRequestPayload payload, IPayloadContext context) {
        ServerPlayer player = sender(context);
        if (player == null) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        Optional<MobileNetworkData.ScanResult> signal = data.selectedSignal(player);
        String appName = data.selectedAppName(player);
        if (signal.isEmpty() || appName.isBlank() || signal.orElseThrow().tier() == SignalTier.EMERGENCY_ONLY) {
            sendToPlayer(player, new PhoneAppInfoPayload("", player.getGameProfile().getName(), 0, 0, false, false));
            return;
        }
        MobileNetworkData.MessageQuota quota = data.messageQuota(player);
        sendToPlayer(player, new PhoneAppInfoPayload(appName, player.getGameProfile().getName(),
                quota.remaining(), quota.limit(), quota.unlimited(), true));
    }

    /**
     * Checks run in order: phone, non-blank text, selected network, signal, non-emergency tier,
     * then quota. Each failure after the first two sends a system text. The quota is consumed
     * before the message is queued, and deliverPendingMessage never gives it back.
     */
    private static void handleSendMessage(SendMessagePayload payload, IPayloadContext context) {
        ServerPlayer sender = sender(context);
        if (sender == null) {
            return;
        }
        if (!hasPhone(sender)) {
            return;
        }
        String text = payload.text().trim();
        if (text.isBlank()) {
            return;
        }
        // Truncation happens after trimming, so at most 160 characters remain; readUtf(160)
        // already limits the incoming text.
        if (text.length() > 160) {
            text = text.substring(0, 160);
        }
        MinecraftServer server = sender.serverLevel().getServer();
        MobileNetworkData data = MobileNetworkData.get(sender.serverLevel());
        String selectedId = data.selectedNetworkId(sender);
        String selectedName = data.selectedNetworkName(sender);
        Optional<MobileNetworkData.ScanResult> senderSignal = data.selectedSignal(sender);
        if (selectedId.isBlank() || selectedName.isBlank()) {
            sendSystem(sender, "", "Selecciona una red antes de enviar mensajes.");
            return;
        }
        if (senderSignal.isEmpty()) {
            sendSystem(sender, selectedName, "Sin servicio. Acercate a una antena de la red.");
            return;
        }
        if (senderSignal.orElseThrow().tier() == SignalTier.EMERGENCY_ONLY) {
            sendSystem(sender, "", "Solo llamadas de emergencia. Usa SOS.");
            return;
        }
        MobileNetworkData.MessageQuota quota = data.consumeMessage(sender);
        if (!quota.allowed()) {
            sendSystem(sender, selectedName, "No te quedan mensajes disponibles en tu plan.");
            return;
        }
        // A successful send shows the sender has service, so the cache is set to true at the
        // current tick.
        SERVICE_CACHE.put(sender.getUUID(), new ServiceState(true, server.overworld().getGameTime()));
        SignalTier tier = senderSignal.orElseThrow().tier();
        // dueTick is the current tick plus the tier delay. Example: at tick 1000 with messageTicks
        // 60, dueTick is 1060, and the first serverTick at or after 1060 delivers it.
        PendingMessage message = new PendingMessage(sender.getUUID(), sender.getGameProfile().getName(), selectedId,
                selectedName, text, server.overworld().getGameTime() + tier.messageTicks(),
                tier.interruptionChance());
        // A zero or negative delay delivers at once and sends no status message.
        if (tier.messageTicks() <= 0) {
            deliverPendingMessage(server, message);
        } else {
            PENDING_MESSAGES.add(message);
            sendToPlayer(sender, new MessageStatusPayload("Enviando por " + tier.label() + "..."));
        }
    }

    /**
     * SOS works only in emergency mode: the selected signal is emergency-only, or there is no
     * selected signal and hasEmergencyService returns true. A player with normal service is
     * refused with a system text.
     */
    private static void handleSendSos(SendSosPayload payload, IPayloadContext context) {
        ServerPlayer sender = sender(context);
        if (sender == null) {
            return;
        }
        if (!hasPhone(sender)) {
            return;
        }
        MobileNetworkData data = MobileNetworkData.get(sender.serverLevel());
        Optional<MobileNetworkData.ScanResult> selectedSignal = data.selectedSignal(sender);
        boolean emergencyOnly = selectedSignal.map(signal -> signal.tier() == SignalTier.EMERGENCY_ONLY)
                .orElseGet(() -> data.hasEmergencyService(sender));
        if (!emergencyOnly) {
            sendSystem(sender, "", "SOS solo está disponible en llamadas de emergencia.");
            return;
        }
        MinecraftServer server = sender.serverLevel().getServer();
        BlockPos pos = sender.blockPosition();
        String dimension = sender.serverLevel().dimension().location().toString();
        long now = server.overworld().getGameTime();
        // Every online phone holder is checked. The sender always gets their own copy, not marked
        // as a notification; others get it only if they have messaging service. The middle phrase
        // is translated into each recipient's language, and the coordinates and dimension id are
        // appended as they are.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean notification = !player.getUUID().equals(sender.getUUID());
            if (hasPhone(player) && (!notification || hasMessageService(player, now))) {
                String text = sender.getGameProfile().getName() + Translations.text(" pide ayuda en X ",
                        player.clientInformation().language())
                        + pos.getX() + ", Y " + pos.getY() + ", Z " + pos.getZ()
                        + " (" + dimension + ")";
                sendToPlayer(player, new MessageClientPayload("SOS", "", text, notification));
            }
        }
    }

    /**
     * If the sender is offline when the message falls due, it is dropped. Recipients are not
     * filtered by network: any online phone holder with messaging service receives it.
     */
    private static void deliverPendingMessage(MinecraftServer server, PendingMessage message) {
        ServerPlayer sender = server.getPlayerList().getPlayer(message.senderId());
        if (sender == null) {
            return;
        }
        // Math.random() returns a value in [0, 1), so a chance of 0 never interrupts and a chance
        // of 1 always does. A chance of 0.25 interrupts about one send in four.
        if (Math.random() < message.interruptionChance()) {
            sendToPlayer(sender, new MessageStatusPayload("El envío se interrumpió por mala señal."));
            return;
        }
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean notification = !player.getUUID().equals(sender.getUUID());
            if (hasPhone(player) && (!notification || hasMessageService(player, now))) {
                sendToPlayer(player, new MessageClientPayload(message.senderName(), message.networkName(), message.text(),
                        notification));
            }
        }
    }

    /**
     * After the window, the result comes from hasBasicService and is not stored, so each later
     * call recomputes until something writes the cache again. Example: cached at 1000, a call at
     * 1040 uses the cache and one at 1041 recomputes.
     */
    private static boolean hasMessageService(ServerPlayer player, long now) {
        // Cached service state is trusted for 40 ticks before recomputing
        ServiceState state = SERVICE_CACHE.get(player.getUUID());
        if (state != null && now - state.tick() <= 40L) {
            return state.hasService();
        }
        return MobileNetworkData.get(player.serverLevel()).hasBasicService(player);
    }

    /**
     * System texts reach only phone holders and always arrive as notifications; a null player is
     * ignored.
     */
    private static void sendSystem(ServerPlayer player, String networkName, String text) {
        if (player != null && hasPhone(player)) {
            sendToPlayer(player, new MessageClientPayload("Sistema", networkName, text, true));
        }
    }

    private static void sendMobile(ServerPlayer player, MessageClientPayload payload) {
        if (player != null && hasPhone(player)) {
            sendToPlayer(player, payload);
        }
    }

    /**
     * The chat line uses the translated template with the name filled in, while the phone text is
     * built by plain concatenation.
     */
    private static void warnNetworkUnavailable(ServerPlayer player, String networkName) {
        String text = "Red seleccionada (" + networkName + ") no disponible.";
        player.sendSystemMessage(Translations.component("Red seleccionada (%s) no disponible.", networkName)
                .withStyle(ChatFormatting.GOLD));
        sendSystem(player, networkName, text);
    }

    /**
     * Searches the main inventory and the offhand only, not armor slots, and returns at the first
     * phone found.
     */
    public static boolean hasPhone(ServerPlayer player) {
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removing the stable-signal entry means the next scan cannot warn about a drop. Removing the
     * service entry makes hasMessageService recompute. The Gram link is invalidated along with
     * them.
     */
    public static void invalidateService(UUID player) {
        SERVICE_CACHE.remove(player);
        STABLE_SIGNAL_CACHE.remove(player);
        GramNetwork.invalidateLink(player);
    }

    /**
     * Builds the status line and signal indicators from the current signal of the selected
     * network, updates both caches and sends the full scan list.
     */
    public static void sendScanResults(ServerPlayer player) {
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        List<MobileNetworkData.ScanResult> results = data.scan(player);
        String selected = data.selectedNetworkId(player);
        String selectedName = data.selectedNetworkName(player);
        Optional<MobileNetworkData.ScanResult> selectedSignal = selected.isBlank() ? Optional.empty() : data.selectedSignal(player);
        boolean emergencyService = data.hasEmergencyService(player);
        String status;
        // Status cases: with nothing selected, show the emergency label if emergency service
        // exists, else "Sin red seleccionada". An emergency-tier selected signal shows the
        // emergency label. Any other selected signal shows the network and its tier. A selected
        // network with no signal falls back to the emergency label or "Sin servicio".
        if (selected.isBlank()) {
            status = emergencyService ? SignalTier.EMERGENCY_ONLY.label() : "Sin red seleccionada";
        } else if (selectedSignal.isPresent() && selectedSignal.orElseThrow().tier() == SignalTier.EMERGENCY_ONLY) {
            status = SignalTier.EMERGENCY_ONLY.label();
        } else if (selectedSignal.isPresent()) {
            status = "Conectado a " + selectedName + " (" + selectedSignal.orElseThrow().tier().label() + ")";
        } else {
            status = emergencyService ? SignalTier.EMERGENCY_ONLY.label() : "Sin servicio";
        }
        boolean stableSignal = selectedSignal.isPresent() && selectedSignal.orElseThrow().tier() != SignalTier.EMERGENCY_ONLY;
        // Also true when a network is selected, its signal is gone and emergency service exists,
        // because status then holds the emergency label.
        boolean emergencySignal = selectedSignal.map(signal -> signal.tier() == SignalTier.EMERGENCY_ONLY).orElse(false)
                || (!selected.isBlank() && SignalTier.EMERGENCY_ONLY.label().equals(status));
        // Warn only when the player drops from a stable signal to emergency-only
        if (Boolean.TRUE.equals(STABLE_SIGNAL_CACHE.get(player.getUUID())) && emergencySignal) {
            warnNetworkUnavailable(player, selectedName);
        }
        // Stored after the comparison so the warning fires once per drop. Example: the previous
        // scan was stable and the selected network is now out of range, but emergency service
        // exists. The warning fires, the entry becomes false, and the next scan stays quiet.
        // Losing signal with no emergency service does not warn.
        STABLE_SIGNAL_CACHE.put(player.getUUID(), stableSignal);
        // Messaging service counts only a non-emergency signal, so emergency-only players stop
        // receiving broadcast texts.
        SERVICE_CACHE.put(player.getUUID(), new ServiceState(stableSignal, player.serverLevel().getServer().overworld().getGameTime()));
        // Without a selected signal, the indicator shows the emergency tier if emergency service
        // exists and DEFAULT otherwise, with zero bars.
        SignalTier statusTier = selectedSignal.map(MobileNetworkData.ScanResult::tier).orElse(emergencyService ? SignalTier.EMERGENCY_ONLY : SignalTier.DEFAULT);
        int statusBars = selectedSignal.map(MobileNetworkData.ScanResult::bars).orElse(0);
        boolean hasSignal = selectedSignal.isPresent() || emergencyService;
        sendToPlayer(player, new ScanNetworksResultPayload(results, selected, selectedName,
                data.selectedAppName(player), status, statusTier, statusBars, hasSignal));
    }

    /**
     * Sends nothing when the network has no name, which also covers unknown ids. The tier falls
     * back to DEFAULT when the network has none at this position.
     */
    private static void sendNetworkUsers(ServerPlayer player, BlockPos pos, String networkId) {
        MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
        String networkName = data.networkName(networkId).orElse("");
        if (networkName.isBlank()) {
            return;
        }
        SignalTier tier = data.networkTierFor(player.serverLevel(), pos, networkId).orElse(SignalTier.DEFAULT);
        sendToPlayer(player, new OpenUsersPayload(pos, networkId, networkName, tier,
                data.userPermissions(player, networkId), isServerBlock(player.serverLevel(), pos)));
    }

    /**
     * Finds the target among the registered players by linear search and stops if the target is
     * not there. Permissions are limited to networks this server controls and are sent with the
     * message and call plans.
     */
    static void sendServerPlayerConfig(ServerPlayer viewer, BlockPos pos, UUID playerId) {
        MobileNetworkData data = MobileNetworkData.get(viewer.serverLevel());
        MobileNetworkData.RegisteredPlayer registered = data.registeredPlayers().stream()
                .filter(player -> player.id().equals(playerId))
                .findFirst().orElse(null);
        if (registered == null) {
            return;
        }
        List<String> controlledNetworks = data.controlledServerNetworks(viewer.serverLevel(), pos).stream()
                .map(MobileNetworkData.ServerNetwork::id).toList();
        sendToPlayer(viewer, new OpenServerPlayerPayload(pos, registered,
                data.networkPermissionsForPlayer(playerId, controlledNetworks),
                data.playerPlan(viewer.serverLevel(), playerId),
                data.callPlan(viewer.serverLevel(), playerId)));
    }

    /**
     * Maps the three antenna blocks to their kind. Any other block gives null, which
     * canManageAntenna rejects.
     */
    private static AntennaKind kindAt(ServerLevel level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        if (block == MobileNetworks.COPPER_ANTENNA.get()) {
            return AntennaKind.COPPER;
        }
        if (block == MobileNetworks.IRON_ANTENNA.get()) {
            return AntennaKind.IRON;
        }
        if (block == MobileNetworks.DIAMOND_ANTENNA.get()) {
            return AntennaKind.DIAMOND;
        }
        return null;
    }

    private static boolean isServerBlock(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() == MobileNetworks.SERVER.get();
    }

    /**
     * Requires the block within 16 blocks, its chunk loaded and a server block in place. The &&
     * short-circuits, so the block state is read only after the chunk is known to be loaded.
     */
    private static boolean canReachServer(ServerPlayer player, BlockPos pos) {
        return player.blockPosition().distSqr(pos) <= 256.0D
                && player.serverLevel().hasChunkAt(pos)
                && isServerBlock(player.serverLevel(), pos);
    }

    /**
     * Anyone in range may manage an antenna that has no server-controlled network; otherwise only
     * administrators may.
     */
    private static boolean canManageAntenna(ServerPlayer player, BlockPos pos, AntennaKind kind, MobileNetworkData data) {
        return kind != null
                && player.blockPosition().distSqr(pos) <= 256.0D
                && (!data.antennaHasControlledNetwork(player.serverLevel(), pos) || data.isAdministrator(player.getUUID()));
    }

    /**
     * A grant counts only while it has not expired and only for the exact dimension and position
     * it was made for, so a grant for another server gives no access here.
     */
    static boolean canManageServer(ServerPlayer player, BlockPos pos) {
        if (!canReachServer(player, pos)) {
            return false;
        }
        ServerAccess access = SERVER_ACCESS.get(player.getUUID());
        if (access != null && access.expiresAt() > player.serverLevel().getServer().overworld().getGameTime()) {
            return access.dimension().equals(player.serverLevel().dimension().location().toString())
                    && access.pos().equals(pos);
        }
        return false;
    }

    /**
     * The expiry is absolute overworld time. pos.immutable() stores a fixed copy, so a mutable
     * position passed in cannot change the grant's key afterwards.
     */
    private static void grantServerAccess(ServerPlayer player, BlockPos pos) {
        long expiresAt = player.serverLevel().getServer().overworld().getGameTime() + SERVER_ACCESS_TICKS;
        SERVER_ACCESS.put(player.getUUID(), new ServerAccess(player.serverLevel().dimension().location().toString(),
                pos.immutable(), expiresAt));
    }

    // Client handlers are resolved by reflection so the server never loads client classes
    private static void runClient(String method, Object payload) {
        try {
            // getMethod looks up the payload's runtime class. Any lookup or invocation failure is
            // wrapped in IllegalStateException, so a missing or mismatched client method fails
            // loudly instead of being skipped.
            Class<?> handlers = Class.forName("com.pelbelor.mobilenetworks.client.ClientNetworkHandlers");
            handlers.getMethod(method, payload.getClass()).invoke(null, payload);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not handle client payload " + payload.getClass().getSimpleName(), exception);
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mobilenetworks", path);
    }

    // Turns e.g. "OpenServerPayload" into "open_server"
    private static String payloadPath(Class<?> type) {
        // Another trace: "ScanNetworksResultPayload" loses the suffix and becomes
        // "ScanNetworksResult". The regex then puts an underscore before each capital that follows
        // a lowercase letter or digit, giving "scan_networks_result". Renaming a record therefore
        // changes its channel id.
        String simpleName = type.getSimpleName();
        String baseName = simpleName.endsWith("Payload")
                ? simpleName.substring(0, simpleName.length() - "Payload".length())
                : simpleName;
        return baseName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * ConfigNetwork layout: id (up to 64), name (32), tier as a string (32), bars as a varint,
     * then the unknown flag. readConfigNetwork must read the same order with the same limits.
     */
    private static void writeConfigNetwork(FriendlyByteBuf buf, MobileNetworkData.ConfigNetwork network) {
        buf.writeUtf(network.id(), 64);
        buf.writeUtf(network.name(), 32);
        buf.writeUtf(network.tier(), 32);
        buf.writeVarInt(network.bars());
        buf.writeBoolean(network.unknown());
    }

    private static MobileNetworkData.ConfigNetwork readConfigNetwork(FriendlyByteBuf buf) {
        return new MobileNetworkData.ConfigNetwork(buf.readUtf(64), buf.readUtf(32), buf.readUtf(32),
                buf.readVarInt(), buf.readBoolean());
    }

    /**
     * Lists are written as a varint count followed by the elements; the reader sizes its ArrayList
     * from that count.
     */
    private static void writeConfigNetworks(FriendlyByteBuf buf, List<MobileNetworkData.ConfigNetwork> networks) {
        buf.writeVarInt(networks.size());
        for (MobileNetworkData.ConfigNetwork network : networks) {
            writeConfigNetwork(buf, network);
        }
    }

    private static List<MobileNetworkData.ConfigNetwork> readConfigNetworks(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.ConfigNetwork> networks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            networks.add(readConfigNetwork(buf));
        }
        return networks;
    }

    /**
     * ScanResult layout: id (64), display name and real name (32 each), tier as an enum, bars,
     * then the unknown and allowed flags. The tier travels as its ordinal, so reordering
     * SignalTier changes what a received value means.
     */
    private static void writeScanResult(FriendlyByteBuf buf, MobileNetworkData.ScanResult result) {
        buf.writeUtf(result.id(), 64);
        buf.writeUtf(result.displayName(), 32);
        buf.writeUtf(result.realName(), 32);
        buf.writeEnum(result.tier());
        buf.writeVarInt(result.bars());
        buf.writeBoolean(result.unknown());
        buf.writeBoolean(result.allowed());
    }

    private static MobileNetworkData.ScanResult readScanResult(FriendlyByteBuf buf) {
        return new MobileNetworkData.ScanResult(buf.readUtf(64), buf.readUtf(32), buf.readUtf(32),
                buf.readEnum(SignalTier.class), buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
    }

    /**
     * Online player layout: UUID, then a name of up to 32 characters.
     */
    private static void writeOnlinePlayer(FriendlyByteBuf buf, MobileNetworkData.OnlinePlayer player) {
        buf.writeUUID(player.id());
        buf.writeUtf(player.name(), 32);
    }

    private static MobileNetworkData.OnlinePlayer readOnlinePlayer(FriendlyByteBuf buf) {
        return new MobileNetworkData.OnlinePlayer(buf.readUUID(), buf.readUtf(32));
    }

    private static void writeOnlinePlayers(FriendlyByteBuf buf, List<MobileNetworkData.OnlinePlayer> players) {
        buf.writeVarInt(players.size());
        for (MobileNetworkData.OnlinePlayer player : players) {
            writeOnlinePlayer(buf, player);
        }
    }

    private static List<MobileNetworkData.OnlinePlayer> readOnlinePlayers(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.OnlinePlayer> players = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            players.add(readOnlinePlayer(buf));
        }
        return players;
    }

    /**
     * User permission layout: UUID, name (32), then the allowed flag, read back in the same order.
     */
    private static void writeUserPermission(FriendlyByteBuf buf, MobileNetworkData.UserPermission user) {
        buf.writeUUID(user.id());
        buf.writeUtf(user.name(), 32);
        buf.writeBoolean(user.allowed());
    }

    private static MobileNetworkData.UserPermission readUserPermission(FriendlyByteBuf buf) {
        return new MobileNetworkData.UserPermission(buf.readUUID(), buf.readUtf(32), buf.readBoolean());
    }

    private static void writeUserPermissions(FriendlyByteBuf buf, List<MobileNetworkData.UserPermission> users) {
        buf.writeVarInt(users.size());
        for (MobileNetworkData.UserPermission user : users) {
            writeUserPermission(buf, user);
        }
    }

    private static List<MobileNetworkData.UserPermission> readUserPermissions(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.UserPermission> users = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            users.add(readUserPermission(buf));
        }
        return users;
    }

    /**
     * Server network layout: id (64), name (32), app name (32), tier as an enum ordinal, then the
     * enabled flag.
     */
    private static void writeServerNetwork(FriendlyByteBuf buf, MobileNetworkData.ServerNetwork network) {
        buf.writeUtf(network.id(), 64);
        buf.writeUtf(network.name(), 32);
        buf.writeUtf(network.appName(), 32);
        buf.writeEnum(network.tier());
        buf.writeBoolean(network.enabled());
    }

    private static MobileNetworkData.ServerNetwork readServerNetwork(FriendlyByteBuf buf) {
        return new MobileNetworkData.ServerNetwork(buf.readUtf(64), buf.readUtf(32), buf.readUtf(32),
                buf.readEnum(SignalTier.class), buf.readBoolean());
    }

    private static void writeServerNetworks(FriendlyByteBuf buf, List<MobileNetworkData.ServerNetwork> networks) {
        buf.writeVarInt(networks.size());
        for (MobileNetworkData.ServerNetwork network : networks) {
            writeServerNetwork(buf, network);
        }
    }

    private static List<MobileNetworkData.ServerNetwork> readServerNetworks(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.ServerNetwork> networks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            networks.add(readServerNetwork(buf));
        }
        return networks;
    }

    /**
     * Registered player layout: UUID, name (32), administrator flag, then a phone number of at
     * most 9 characters.
     */
    private static void writeRegisteredPlayer(FriendlyByteBuf buf, MobileNetworkData.RegisteredPlayer player) {
        buf.writeUUID(player.id());
        buf.writeUtf(player.name(), 32);
        buf.writeBoolean(player.administrator());
        buf.writeUtf(player.phoneNumber(), 9);
    }

    private static MobileNetworkData.RegisteredPlayer readRegisteredPlayer(FriendlyByteBuf buf) {
        return new MobileNetworkData.RegisteredPlayer(buf.readUUID(), buf.readUtf(32), buf.readBoolean(),
                buf.readUtf(9));
    }

    private static void writeRegisteredPlayers(FriendlyByteBuf buf, List<MobileNetworkData.RegisteredPlayer> players) {
        buf.writeVarInt(players.size());
        for (MobileNetworkData.RegisteredPlayer player : players) {
            writeRegisteredPlayer(buf, player);
        }
    }

    private static List<MobileNetworkData.RegisteredPlayer> readRegisteredPlayers(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.RegisteredPlayer> players = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            players.add(readRegisteredPlayer(buf));
        }
        return players;
    }

    /**
     * Per-network permission layout: network id (64), network name (32), then the allowed flag.
     */
    private static void writePlayerNetworkPermission(FriendlyByteBuf buf, MobileNetworkData.PlayerNetworkPermission permission) {
        buf.writeUtf(permission.networkId(), 64);
        buf.writeUtf(permission.networkName(), 32);
        buf.writeBoolean(permission.allowed());
    }

    private static MobileNetworkData.PlayerNetworkPermission readPlayerNetworkPermission(FriendlyByteBuf buf) {
        return new MobileNetworkData.PlayerNetworkPermission(buf.readUtf(64), buf.readUtf(32), buf.readBoolean());
    }

    private static void writePlayerNetworkPermissions(FriendlyByteBuf buf, List<MobileNetworkData.PlayerNetworkPermission> permissions) {
        buf.writeVarInt(permissions.size());
        for (MobileNetworkData.PlayerNetworkPermission permission : permissions) {
            writePlayerNetworkPermission(buf, permission);
        }
    }

    private static List<MobileNetworkData.PlayerNetworkPermission> readPlayerNetworkPermissions(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<MobileNetworkData.PlayerNetworkPermission> permissions = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            permissions.add(readPlayerNetworkPermission(buf));
        }
        return permissions;
    }

    /**
     * Plan layout: remaining and limit as varints, then the unlimited flag.
     */
    private static void writePlayerPlan(FriendlyByteBuf buf, MobileNetworkData.PlayerPlan plan) {
        buf.writeVarInt(plan.remaining());
        buf.writeVarInt(plan.limit());
        buf.writeBoolean(plan.unlimited());
    }

    private static MobileNetworkData.PlayerPlan readPlayerPlan(FriendlyByteBuf buf) {
        return new MobileNetworkData.PlayerPlan(buf.readVarInt(), buf.readVarInt(), buf.readBoolean());
    }

    /**
     * type() recomputes the id from the runtime class on each call, giving the same id payloadType
     * registered for that record.
     */
    public interface NetworkPayload extends CustomPacketPayload {
        void write(FriendlyByteBuf buf);

        @Override
        default CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return new CustomPacketPayload.Type<>(id(payloadPath(getClass())));
        }
    }

    public record OpenPhonePayload() implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {}
        private static OpenPhonePayload read(FriendlyByteBuf buf) { return new OpenPhonePayload(); }
    }

    public record ScanNetworksRequestPayload() implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {}
        private static ScanNetworksRequestPayload read(FriendlyByteBuf buf) { return new ScanNetworksRequestPayload(); }
    }

    /**
     * Writes the scan list first (count, then entries), then the selected id, name and app name, a
     * status of up to 96 characters, the status tier, bars and the signal flag. read consumes them
     * in exactly this order.
     */
    public record ScanNetworksResultPayload(List<MobileNetworkData.ScanResult> results, String selectedNetworkId,
                                            String selectedNetworkName, String selectedAppName, String status,
                                            SignalTier statusTier, int statusBars, boolean hasSignal) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeVarInt(results.size());
            for (MobileNetworkData.ScanResult result : results) {
                writeScanResult(buf, result);
            }
            buf.writeUtf(selectedNetworkId, 64);
            buf.writeUtf(selectedNetworkName, 32);
            buf.writeUtf(selectedAppName, 32);
            buf.writeUtf(status, 96);
            buf.writeEnum(statusTier);
            buf.writeVarInt(statusBars);
            buf.writeBoolean(hasSignal);
        }
        private static ScanNetworksResultPayload read(FriendlyByteBuf buf) {
            int size = buf.readVarInt();
            List<MobileNetworkData.ScanResult> results = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                results.add(readScanResult(buf));
            }
            return new ScanNetworksResultPayload(results, buf.readUtf(64), buf.readUtf(32),
                    buf.readUtf(32), buf.readUtf(96), buf.readEnum(SignalTier.class), buf.readVarInt(),
                    buf.readBoolean());
        }
    }

    public record SelectNetworkPayload(String networkId) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeUtf(networkId, 64); }
        private static SelectNetworkPayload read(FriendlyByteBuf buf) { return new SelectNetworkPayload(buf.readUtf(64)); }
    }

    /**
     * Writes position, kind and maximum tier as enum ordinals, the power flag, then two
     * ConfigNetwork lists, own networks before detected ones.
     */
    public record OpenAntennaPayload(BlockPos pos, AntennaKind kind, SignalTier maxTier, boolean powered,
                                     List<MobileNetworkData.ConfigNetwork> ownNetworks,
                                     List<MobileNetworkData.ConfigNetwork> detectedNetworks) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeEnum(kind);
            buf.writeEnum(maxTier);
            buf.writeBoolean(powered);
            writeConfigNetworks(buf, ownNetworks);
            writeConfigNetworks(buf, detectedNetworks);
        }
        private static OpenAntennaPayload read(FriendlyByteBuf buf) {
            return new OpenAntennaPayload(buf.readBlockPos(), buf.readEnum(AntennaKind.class), buf.readEnum(SignalTier.class),
                    buf.readBoolean(), readConfigNetworks(buf), readConfigNetworks(buf));
        }
    }

    /**
     * setup true opens the create-password form; false opens the entry form.
     */
    public record OpenServerPasswordPayload(BlockPos pos, boolean setup) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeBoolean(setup);
        }
        private static OpenServerPasswordPayload read(FriendlyByteBuf buf) {
            return new OpenServerPasswordPayload(buf.readBlockPos(), buf.readBoolean());
        }
    }

    /**
     * Writes the position, then controlled networks, available networks and registered players,
     * each as a counted list in that order.
     */
    public record OpenServerPayload(BlockPos pos,
                                     List<MobileNetworkData.ServerNetwork> controlledNetworks,
                                     List<MobileNetworkData.ServerNetwork> availableNetworks,
                                     List<MobileNetworkData.RegisteredPlayer> players) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            writeServerNetworks(buf, controlledNetworks);
            writeServerNetworks(buf, availableNetworks);
            writeRegisteredPlayers(buf, players);
        }
        private static OpenServerPayload read(FriendlyByteBuf buf) {
            return new OpenServerPayload(buf.readBlockPos(), readServerNetworks(buf), readServerNetworks(buf), readRegisteredPlayers(buf));
        }
    }

    /**
     * Sent alone after a server-side tier change, so the client can update one row instead of
     * reloading the screen.
     */
    public record ServerNetworkTierPayload(BlockPos pos, String networkId, SignalTier tier) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeUtf(networkId, 64);
            buf.writeEnum(tier);
        }
        private static ServerNetworkTierPayload read(FriendlyByteBuf buf) {
            return new ServerNetworkTierPayload(buf.readBlockPos(), buf.readUtf(64), buf.readEnum(SignalTier.class));
        }
    }

    /**
     * The call plan is written inline as remaining milliseconds (a long), limit seconds (a varint)
     * and the unlimited flag, and read back into a new CallPlan in the same order.
     */
    public record OpenServerPlayerPayload(BlockPos pos, MobileNetworkData.RegisteredPlayer player,
                                          List<MobileNetworkData.PlayerNetworkPermission> networks,
                                          MobileNetworkData.PlayerPlan plan,
                                          MobileNetworkData.CallPlan callPlan) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            writeRegisteredPlayer(buf, player);
            writePlayerNetworkPermissions(buf, networks);
            writePlayerPlan(buf, plan);
            buf.writeLong(callPlan.remainingMillis());
            buf.writeVarInt(callPlan.limitSeconds());
            buf.writeBoolean(callPlan.unlimited());
        }
        private static OpenServerPlayerPayload read(FriendlyByteBuf buf) {
            return new OpenServerPlayerPayload(buf.readBlockPos(), readRegisteredPlayer(buf),
                    readPlayerNetworkPermissions(buf), readPlayerPlan(buf),
                    new MobileNetworkData.CallPlan(buf.readLong(), buf.readVarInt(), buf.readBoolean()));
        }
    }

    /**
     * value holds a network name or id, a tier name, or "true"/"false", depending on action, and
     * is limited to 64 characters.
     */
    public record AntennaActionPayload(BlockPos pos, int action, String value) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeVarInt(action); buf.writeUtf(value, 64); }
        private static AntennaActionPayload read(FriendlyByteBuf buf) { return new AntennaActionPayload(buf.readBlockPos(), buf.readVarInt(), buf.readUtf(64)); }
    }

    public record NetworkUsersRequestPayload(BlockPos pos, String networkId) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeUtf(networkId, 64); }
        private static NetworkUsersRequestPayload read(FriendlyByteBuf buf) { return new NetworkUsersRequestPayload(buf.readBlockPos(), buf.readUtf(64)); }
    }

    public record ToggleNetworkUserPayload(BlockPos pos, String networkId, UUID playerId, boolean allowed) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeUtf(networkId, 64); buf.writeUUID(playerId); buf.writeBoolean(allowed); }
        private static ToggleNetworkUserPayload read(FriendlyByteBuf buf) { return new ToggleNetworkUserPayload(buf.readBlockPos(), buf.readUtf(64), buf.readUUID(), buf.readBoolean()); }
    }

    /**
     * keepUsersOpen chooses, for antennas only, whether the reply reopens the users list or the
     * antenna screen.
     */
    public record NetworkConfigActionPayload(BlockPos pos, String networkId, int action, String value,
                                             boolean keepUsersOpen) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeUtf(networkId, 64);
            buf.writeVarInt(action);
            buf.writeUtf(value, 64);
            buf.writeBoolean(keepUsersOpen);
        }
        private static NetworkConfigActionPayload read(FriendlyByteBuf buf) {
            return new NetworkConfigActionPayload(buf.readBlockPos(), buf.readUtf(64),
                    buf.readVarInt(), buf.readUtf(64), buf.readBoolean());
        }
    }

    /**
     * Both password fields are limited to 32 characters; confirmPassword is compared only during
     * setup.
     */
    public record ServerPasswordPayload(BlockPos pos, boolean setup, String password, String confirmPassword) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeBoolean(setup);
            buf.writeUtf(password, 32);
            buf.writeUtf(confirmPassword, 32);
        }
        private static ServerPasswordPayload read(FriendlyByteBuf buf) {
            return new ServerPasswordPayload(buf.readBlockPos(), buf.readBoolean(), buf.readUtf(32), buf.readUtf(32));
        }
    }

    public record ServerNetworkActionPayload(BlockPos pos, String networkId, int action, String value) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeUtf(networkId, 64);
            buf.writeVarInt(action);
            buf.writeUtf(value, 64);
        }
        private static ServerNetworkActionPayload read(FriendlyByteBuf buf) {
            return new ServerNetworkActionPayload(buf.readBlockPos(), buf.readUtf(64), buf.readVarInt(), buf.readUtf(64));
        }
    }

    public record ServerPlayerRequestPayload(BlockPos pos, UUID playerId) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeUUID(playerId); }
        private static ServerPlayerRequestPayload read(FriendlyByteBuf buf) { return new ServerPlayerRequestPayload(buf.readBlockPos(), buf.readUUID()); }
    }

    public record ServerPlayerNetworkPayload(BlockPos pos, UUID playerId, String networkId, boolean allowed) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeUUID(playerId);
            buf.writeUtf(networkId, 64);
            buf.writeBoolean(allowed);
        }
        private static ServerPlayerNetworkPayload read(FriendlyByteBuf buf) {
            return new ServerPlayerNetworkPayload(buf.readBlockPos(), buf.readUUID(), buf.readUtf(64), buf.readBoolean());
        }
    }

    /**
     * limit travels as a varint and reaches setPlayerMessageLimit unchanged.
     */
    public record ServerPlayerPlanPayload(BlockPos pos, UUID playerId, int limit) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeUUID(playerId); buf.writeVarInt(limit); }
        private static ServerPlayerPlanPayload read(FriendlyByteBuf buf) { return new ServerPlayerPlanPayload(buf.readBlockPos(), buf.readUUID(), buf.readVarInt()); }
    }

    public record ServerPlayerRolePayload(BlockPos pos, UUID playerId, boolean administrator) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeBlockPos(pos); buf.writeUUID(playerId); buf.writeBoolean(administrator); }
        private static ServerPlayerRolePayload read(FriendlyByteBuf buf) { return new ServerPlayerRolePayload(buf.readBlockPos(), buf.readUUID(), buf.readBoolean()); }
    }

    public record PhoneAppRequestPayload() implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {}
        private static PhoneAppRequestPayload read(FriendlyByteBuf buf) { return new PhoneAppRequestPayload(); }
    }

    /**
     * connected false, together with an empty app name and zero counts, is what
     * handlePhoneAppRequest sends when no usable service exists.
     */
    public record PhoneAppInfoPayload(String appName, String playerName, int remaining, int limit, boolean unlimited, boolean connected) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeUtf(appName, 32);
            buf.writeUtf(playerName, 32);
            buf.writeVarInt(remaining);
            buf.writeVarInt(limit);
            buf.writeBoolean(unlimited);
            buf.writeBoolean(connected);
        }
        private static PhoneAppInfoPayload read(FriendlyByteBuf buf) {
            return new PhoneAppInfoPayload(buf.readUtf(32), buf.readUtf(32), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean());
        }
    }

    public record OpenUsersPayload(BlockPos pos, String networkId, String networkName, SignalTier tier,
                                   List<MobileNetworkData.UserPermission> users, boolean serverContext) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(pos);
            buf.writeUtf(networkId, 64);
            buf.writeUtf(networkName, 32);
            buf.writeEnum(tier);
            writeUserPermissions(buf, users);
            buf.writeBoolean(serverContext);
        }
        private static OpenUsersPayload read(FriendlyByteBuf buf) {
            return new OpenUsersPayload(buf.readBlockPos(), buf.readUtf(64), buf.readUtf(32),
                    buf.readEnum(SignalTier.class), readUserPermissions(buf), buf.readBoolean());
        }
    }

    /**
     * The 160-character wire limit matches the truncation applied in handleSendMessage.
     */
    public record SendMessagePayload(String text) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeUtf(text, 160); }
        private static SendMessagePayload read(FriendlyByteBuf buf) { return new SendMessagePayload(buf.readUtf(160)); }
    }

    public record SendSosPayload() implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {}
        private static SendSosPayload read(FriendlyByteBuf buf) { return new SendSosPayload(); }
    }

    /**
     * Text allows 180 characters, more than the 160 a player can send, which leaves some room for
     * server-built texts such as SOS alerts.
     */
    public record MessageClientPayload(String sender, String networkName, String text, boolean notification) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) {
            buf.writeUtf(sender, 32);
            buf.writeUtf(networkName, 32);
            buf.writeUtf(text, 180);
            buf.writeBoolean(notification);
        }
        private static MessageClientPayload read(FriendlyByteBuf buf) {
            return new MessageClientPayload(buf.readUtf(32), buf.readUtf(32), buf.readUtf(180), buf.readBoolean());
        }
    }

    public record MessageStatusPayload(String text) implements NetworkPayload {
        @Override public void write(FriendlyByteBuf buf) { buf.writeUtf(text, 180); }
        private static MessageStatusPayload read(FriendlyByteBuf buf) { return new MessageStatusPayload(buf.readUtf(180)); }
    }

    /**
     * networkId is used here only to drop queued messages when their network is deleted.
     * interruptionChance is copied from the tier at send time, so a later tier change does not
     * affect a queued message.
     */
    private record PendingMessage(UUID senderId, String senderName, String networkId, String networkName,
                                  String text, long dueTick, double interruptionChance) {
    }

    /**
     * tick is the overworld game time at which hasService was recorded.
     */
    private record ServiceState(boolean hasService, long tick) {
    }

    /**
     * dimension is the dimension id string, and expiresAt is an absolute overworld tick compared
     * against current game time.
     */
    private record ServerAccess(String dimension, BlockPos pos, long expiresAt) {
    }
}
