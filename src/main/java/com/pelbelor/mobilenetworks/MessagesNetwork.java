package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.gram.GramUploads;
import com.pelbelor.mobilenetworks.messages.MessageModel;
import com.pelbelor.mobilenetworks.messages.MessageRepository;
import com.pelbelor.mobilenetworks.messages.MessageTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "mobilenetworks")
public final class MessagesNetwork {
    public static final long PHONE = Long.MIN_VALUE;
    private static final Gson JSON = new Gson();
    private static Service current;

    private static Service service(MinecraftServer server) {
        // One Service per server instance. A different server, such as a new integrated world,
        // closes the old service and starts fresh.
        if (current == null || current.server != server) {
            if (current != null) current.close();
            current = new Service(server);
        }
        return current;
    }

    static void register(PayloadRegistrar r) {
        ModNetwork.registerServer(r, SmsRequestPayload.class, SmsRequestPayload::read, MessagesNetwork::request);
        ModNetwork.registerServer(r, SmsUploadPayload.class, SmsUploadPayload::read, MessagesNetwork::upload);
        ModNetwork.registerClient(r, SmsReplyPayload.class, SmsReplyPayload::read, "smsReply");
        ModNetwork.registerClient(r, SmsPhotoPayload.class, SmsPhotoPayload::read, "smsPhoto");
        ModNetwork.registerClient(r, SmsNoticePayload.class, SmsNoticePayload::read, "smsNotice");
    }

    private static boolean online(ServerPlayer p) {
        return ModNetwork.hasPhone(p) && GramNetwork.linkFor(p).online();
    }

    /**
     * Resolves who acts. From the phone it is the player's UUID and needs a phone with data
     * coverage. From a server block it is "s:" plus the block's identity and needs managed access.
     * Anything else throws with a message for the player.
     */
    private static String actor(ServerPlayer p, long pos) {
        if (pos == PHONE) {
            if (online(p)) return p.getUUID().toString();
            throw new IllegalArgumentException("Necesitas el movil y cobertura de datos.");
        }
        BlockPos block = BlockPos.of(pos);
        if (!ModNetwork.canManageServer(p, block)) throw new IllegalArgumentException("Accede al bloque Servidor con su contrasena y permanece cerca.");
        String id = MobileNetworkData.get(p.serverLevel()).serverIdentity(p.serverLevel(), block);
        if (id.isEmpty()) throw new IllegalArgumentException("Servidor no configurado.");
        return "s:" + id;
    }

    private static void reply(ServerPlayer p, MessageModel.Reply r) {
        ModNetwork.sendToPlayer(p, new SmsReplyPayload(JSON.toJson(r)));
    }

    /**
     * Malformed JSON or any null field drops the request silently, since there is not even a
     * request id to answer.
     */
    private static void request(SmsRequestPayload payload, IPayloadContext context) {
        ServerPlayer p = ModNetwork.sender(context);
        if (p == null) return;
        MessageModel.Request r;
        try {
            r = JSON.fromJson(payload.json(), MessageModel.Request.class);
            if (r == null || r.action() == null || r.target() == null || r.recipient() == null
                    || r.text() == null || r.name() == null || r.photo() == null) throw new IllegalArgumentException();
        } catch (Exception ex) { return; }
        Service s = service(p.server);
        try {
            if (!s.allow(p.getUUID())) throw new IllegalArgumentException("Espera antes de continuar.");
            String who = actor(p, r.pos());
            // The "s:" prefix marks server-block actors. They see every registered player, can
            // send operator SMS and manage profiles, but cannot SEND or REPLY.
            boolean admin = who.startsWith("s:");
            if (r.action().equals("PACK")) {
                if (!admin) throw new IllegalArgumentException("Solo desde el servidor.");
                pack(p, r);
                return;
            }
            MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
            Map<String, String> names = new HashMap<>();
            for (MobileNetworkData.RegisteredPlayer player : data.registeredPlayers()) names.put(player.id().toString(), player.name());
            Set<String> connected = new HashSet<>();
            for (ServerPlayer player : p.server.getPlayerList().getPlayers()) connected.add(player.getUUID().toString());
            // Contacts are sorted by name without case and served in pages of 100. Non-admins see
            // only other players who are connected. The cursor is honoured only for CONTACTS and
            // negative values count as 0.
            List<MessageModel.Contact> contacts = names.entrySet().stream()
                    .filter(e -> admin || (!e.getKey().equals(p.getUUID().toString()) && connected.contains(e.getKey())))
                    .sorted(Map.Entry.<String, String>comparingByValue(String.CASE_INSENSITIVE_ORDER))
                    .skip(r.action().equals("CONTACTS") ? Math.max(0, r.cursor()) : 0).limit(100)
                    .map(e -> new MessageModel.Contact(e.getKey(), e.getValue(), connected.contains(e.getKey()))).toList();
            if (r.action().equals("SEND") || r.action().equals("REPLY")) {
                if (admin) throw new IllegalArgumentException("Selecciona un perfil de operadora.");
                MobileNetworkData.MessageQuota quota = data.messageQuota(p);
                if (!quota.unlimited() && quota.remaining() <= 0) throw new IllegalArgumentException("No te quedan mensajes en tu plan.");
            }
            if ((r.action().equals("SEND") || r.action().equals("SMS")) && !names.containsKey(r.recipient())) throw new IllegalArgumentException("Jugador no registrado.");
            // Admin requests have no delay. Phone requests wait for a link-dependent delay that
            // depends on the action.
            long delay = admin ? 0 : MessageTransport.delayMillis(GramNetwork.linkFor(p), r.action());
            // Only one SEND or REPLY per player may be in flight. The flag is cleared by
            // Service.finish, which every later outcome of submit reaches.
            if ((r.action().equals("SEND") || r.action().equals("REPLY")) && !s.sending.add(p.getUUID())) throw new IllegalArgumentException("Espera a que se envie el mensaje anterior.");
            if (r.action().equals("SEND") || r.action().equals("REPLY")) {
                // The message is taken from the plan now. Service.finish commits it on success and
                // refunds it on any error, rejection or cancelled delay.
                MobileNetworkData.MessageReservation reserved;
                try { reserved = data.reserveMessage(p); } catch (IllegalArgumentException ex) { s.sending.remove(p.getUUID()); throw ex; }
                // A null reservation means the quota ran out since the check above, so the sending
                // flag set above must be cleared here or the player stays blocked.
                if (reserved == null) {
                    s.sending.remove(p.getUUID());
                    throw new IllegalArgumentException("No te quedan mensajes en tu plan.");
                }
                s.reservations.put(p.getUUID(), reserved);
            }
            s.submit(p, r, who, () -> {
                MessageRepository db = s.db();
                List<MessageModel.Profile> profiles = List.of();
                List<MessageModel.Summary> chats = List.of();
                List<MessageModel.Message> messages = List.of();
                MessageModel.Summary summary = null;
                MessageModel.Profile profile = null;
                int cursor = 0;
                switch (r.action()) {
                    case "LIST" -> {
                        chats = db.list(who, names, connected, r.cursor());
                        // A full page of 40 means more may follow, so the next cursor is
                        // cursor+40. A shorter page ends with 0, for example cursor 80 with 40
                        // chats gives 120.
                        cursor = chats.size() == MessageModel.PAGE ? r.cursor() + MessageModel.PAGE : 0;
                        if (admin) profiles = db.profiles(who.substring(2));
                    }
                    case "CONTACTS" -> cursor = contacts.size() == 100 ? r.cursor() + 100 : 0;
                    case "THREAD" -> {
                        MessageModel.ThreadPage page = db.page(who, r.target(), r.cursor(), true, names, connected);
                        summary = page.chat();
                        messages = page.messages();
                        cursor = page.cursor();
                        if (!admin) {
                            int unread = db.unread(who);
                            // The unread count is read on the storage thread but sent from the
                            // server thread, only while the same player entity is still online.
                            s.server.execute(() -> {
                                if (!s.closed && s.server.getPlayerList().getPlayer(p.getUUID()) == p) ModNetwork.sendToPlayer(p, new SmsNoticePayload(unread, false));
                            });
                        }
                    }
                    case "PROFILE" -> {
                        if (!admin) throw new IllegalArgumentException("Solo desde el servidor.");
                        profile = db.createProfile(who.substring(2), p.getUUID() + "/" + who, r.name(), r.photo(), r.verified());
                        profiles = db.profiles(who.substring(2));
                    }
                    case "SEND", "REPLY", "SMS" -> {
                        MessageModel.Chat chat;
                        if (r.action().equals("SMS")) {
                            if (!admin) throw new IllegalArgumentException("Solo desde el servidor.");
                            chat = db.sendOperator(who.substring(2), r.target(), r.recipient(), r.text(), r.respondible());
                        } else chat = r.action().equals("SEND") ? db.sendPrivate(who, r.recipient(), r.text()) : db.reply(who, r.target(), r.text());
                        MessageModel.ThreadPage page = db.page(who, chat.id(), 0, true, names, connected);
                        summary = page.chat(); messages = page.messages(); cursor = page.cursor();
                        // The dirty set is touched only on the server thread. The second
                        // participant is marked only when the chat has no operator profile,
                        // because a profile side is not a player UUID.
                        s.server.execute(() -> {
                            s.dirty.add(UUID.fromString(chat.first()));
                            if (chat.profile().isEmpty()) s.dirty.add(UUID.fromString(chat.second()));
                        });
                    }
                    case "PHOTO" -> {
                        byte[] bytes = db.photo(who, r.target());
                        // Photo bytes are queued for tick-based chunked sending, so this case
                        // replies with nothing.
                        s.server.execute(() -> s.photo(p, r, who, bytes));
                        return null;
                    }
                    case "DISCARD" -> db.discard(p.getUUID() + "/" + who);
                    default -> throw new IllegalArgumentException("Accion no valida.");
                }
                return new MessageModel.Reply(r.request(), r.action(), "", profiles,
                        r.action().equals("CONTACTS") || (!admin && r.action().equals("LIST")) ? contacts : List.of(),
                        chats, messages, summary, profile, "", cursor);
            }, delay);
        } catch (IllegalArgumentException ex) {
            reply(p, MessageModel.Reply.error(r.request(), r.action(), ex.getMessage()));
        }
    }

    /**
     * Chunks are gathered until GramUploads returns the finished bytes. Any error drops the
     * partial upload for this player.
     */
    private static void upload(SmsUploadPayload packet, IPayloadContext context) {
        ServerPlayer p = ModNetwork.sender(context);
        if (p == null) return;
        Service s = service(p.server);
        try {
            String who = actor(p, packet.pos());
            if (!who.startsWith("s:")) throw new IllegalArgumentException("Solo desde el servidor.");
            byte[] bytes = s.uploads.accept(p.getUUID(), packet.transfer(), packet.offset(), packet.total(), packet.data(), System.currentTimeMillis());
            if (bytes == null) return;
            // Rate-limit once per completed upload, not per chunk.
            if (!s.allow(p.getUUID())) throw new IllegalArgumentException("Espera antes de subir otra foto.");
            MessageModel.Request r = new MessageModel.Request(packet.request(), "UPLOAD", packet.pos(), "", "", "", "", "", false, false, 0);
            s.submit(p, r, who, () -> new MessageModel.Reply(r.request(), "UPLOAD", "", List.of(), List.of(), List.of(), List.of(), null, null, s.db().stage(p.getUUID() + "/" + who, bytes), 0), 0);
        } catch (IllegalArgumentException ex) { s.uploads.remove(p.getUUID()); reply(p, MessageModel.Reply.error(packet.request(), "UPLOAD", ex.getMessage())); }
    }

    /**
     * Packs the server block into an item holding its token. The free slot is checked first, and
     * if the block cannot be removed the stored server state is restored so the token is not lost.
     */
    private static void pack(ServerPlayer p, MessageModel.Request r) {
        int slot = p.getInventory().getFreeSlot();
        if (slot < 0) throw new IllegalArgumentException("Deja un hueco libre en el inventario.");
        BlockPos pos = BlockPos.of(r.pos());
        MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
        String token = data.packServer(p.serverLevel(), pos);
        if (!p.serverLevel().removeBlock(pos, false)) { data.restoreServer(p.serverLevel(), pos, token); throw new IllegalArgumentException("No se pudo recoger el bloque."); }
        ItemStack stack = new ItemStack(MobileNetworks.SERVER_ITEM.get());
        CompoundTag tag = new CompoundTag(); tag.putString("mobilenetworks_server_token", token);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Translations.component("Servidor (configurado)"));
        p.getInventory().setItem(slot, stack);
        p.containerMenu.broadcastChanges();
        reply(p, new MessageModel.Reply(r.request(), "PACK", "", List.of(), List.of(), List.of(), List.of(), null, null, "", 0));
    }

    /**
     * Called from outside request handling. If the storage queue is full, the notice is logged and
     * dropped.
     */
    public static void operatorNotice(MinecraftServer server, String owner, String profile, UUID player, String text) {
        Service s = service(server);
        try {
            s.worker.execute(() -> {
                try {
                    s.db().sendOperator(owner, profile, player.toString(), text, false);
                    server.execute(() -> { if (!s.closed) s.dirty.add(player); });
                } catch (Exception ex) { LogUtils.getLogger().warn("Operator billing SMS", ex); }
            });
        } catch (RejectedExecutionException ex) {
            LogUtils.getLogger().warn("Operator SMS queue full", ex);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Service s = service(p.server);
            s.dirty.add(p.getUUID());
            // The unread notice is delayed 200 game ticks after login.
            s.loginNotice.put(p.getUUID(), p.server.overworld().getGameTime() + 200);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (current != null && event.getEntity() instanceof ServerPlayer p) {
            Service s = current;
            // Clears per-player state. Draft cleanup goes on the storage thread, and a full queue
            // just skips it.
            s.dirty.remove(p.getUUID()); s.budget.remove(p.getUUID()); s.outgoing.remove(p.getUUID()); s.uploads.remove(p.getUUID());
            try { s.worker.execute(() -> { try { if (s.repository != null) s.repository.discardPlayer(p.getUUID().toString()); } catch (Exception ex) { LogUtils.getLogger().debug("Messages draft cleanup", ex); } }); } catch (RejectedExecutionException ignored) { }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Service s = current;
        if (s == null || s.server != event.getServer()) return;
        long now = System.currentTimeMillis();
        long gameTime = s.server.overworld().getGameTime();
        // Copied first because entries are removed while looping.
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(s.loginNotice.entrySet())) {
            if (gameTime < entry.getValue()) continue;
            s.loginNotice.remove(entry.getKey());
            ServerPlayer player = s.server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !ModNetwork.hasPhone(player)) continue;
            try { s.worker.execute(() -> { try { int count = s.db().unread(player.getUUID().toString()); if (count > 0) s.server.execute(() -> { if (!s.closed && s.server.getPlayerList().getPlayer(player.getUUID()) == player && ModNetwork.hasPhone(player)) player.sendSystemMessage(Component.literal(Translations.language(player.clientInformation().language()).equals("es_es") ? "Tienes " + count + " mensajes sin leer." : "You have " + count + " unread messages.")); }); } catch (Exception ex) { LogUtils.getLogger().warn("Unread login notice", ex); } }); } catch (RejectedExecutionException ignored) { }
        }
        if (now >= s.nextNotice) {
            s.nextNotice = now + 1000;
            int count = 0;
            // At most 8 players are notified per second. Players without coverage, or whose check
            // was rejected, are put back into the set to retry later.
            for (UUID id : new ArrayList<>(s.dirty)) {
                if (count++ >= 8) break;
                s.dirty.remove(id);
                ServerPlayer p = s.server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                if (!online(p)) { s.dirty.add(id); continue; }
                try {
                    s.worker.execute(() -> {
                        try {
                            int unread = s.db().unread(id.toString());
                            s.server.execute(() -> { if (!s.closed && s.server.getPlayerList().getPlayer(id) == p && online(p)) ModNetwork.sendToPlayer(p, new SmsNoticePayload(unread, unread > 0)); else s.dirty.add(id); });
                        } catch (Exception ex) { LogUtils.getLogger().warn("Messages notification", ex); }
                    });
                } catch (RejectedExecutionException ex) { s.dirty.add(id); }
            }
        }
        // Each transfer is checked for access every tick. A chunk of up to 12288 bytes is sent
        // when its time comes, which matches the read limit of SmsPhotoPayload. The phone paces by
        // link speed and server blocks every 50 ms.
        for (Map.Entry<UUID, Transfer> e : new ArrayList<>(s.outgoing.entrySet())) {
            ServerPlayer p = s.server.getPlayerList().getPlayer(e.getKey());
            Transfer transfer = e.getValue();
            if (p == null) { s.outgoing.remove(e.getKey()); continue; }
            try { if (!actor(p, transfer.pos).equals(transfer.actor)) throw new IllegalArgumentException(); }
            catch (IllegalArgumentException ex) { s.outgoing.remove(e.getKey()); reply(p, MessageModel.Reply.error(transfer.request, "PHOTO", "Acceso interrumpido.")); continue; }
            if (now < transfer.next) continue;
            // For example, 30000 bytes go as 12288, 12288 and 5424.
            int end = Math.min(transfer.bytes.length, transfer.offset + GramModel.CHUNK_BYTES);
            ModNetwork.sendToPlayer(p, new SmsPhotoPayload(transfer.request, transfer.offset, transfer.bytes.length, Arrays.copyOfRange(transfer.bytes, transfer.offset, end)));
            transfer.offset = end;
            transfer.next = now + (transfer.pos == PHONE ? GramNetwork.linkFor(p).chunkMillis() : 50);
            if (end == transfer.bytes.length) s.outgoing.remove(e.getKey());
        }
    }

    private static final class Service {
        final MinecraftServer server;
        /**
         * Daemon threads keep these pools from holding the JVM open.
         */
        final ScheduledThreadPoolExecutor delays = new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "Messages-delay"); t.setDaemon(true); return t; });
        /**
         * One storage thread keeps repository access in order. The queue is bounded at 128 and
         * overflow raises RejectedExecutionException.
         */
        final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128), r -> { Thread t = new Thread(r, "Messages-storage"); t.setDaemon(true); return t; });
        final Map<UUID, long[]> budget = new HashMap<>();
        final Set<UUID> dirty = new LinkedHashSet<>();
        final Set<UUID> sending = new HashSet<>();
        // Photo downloads in progress, streamed chunk by chunk from the server tick.
        final Map<UUID, Transfer> outgoing = new HashMap<>();
        final GramUploads uploads = new GramUploads();
        final Map<UUID, Long> loginNotice = new HashMap<>();
        volatile boolean closed;
        long nextNotice;
        MessageRepository repository;
        final Map<UUID, MobileNetworkData.MessageReservation> reservations = new HashMap<>();

        /**
         * The repository opens lazily, and only on the storage thread.
         */
        MessageRepository db() throws Exception {
            if (repository == null) repository = new MessageRepository(server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_messages"));
            return repository;
        }

        Service(MinecraftServer server) {
            this.server = server;
            delays.setRemoveOnCancelPolicy(true);
        }

        /**
         * Fixed 5-second window allowing 30 actions per player. The window restarts on the first
         * call after it expires.
         */
        boolean allow(UUID id) {
            long now = System.currentTimeMillis();
            long[] b = budget.computeIfAbsent(id, k -> new long[]{now, 0});
            if (now - b[0] >= 5000L) { b[0] = now; b[1] = 0; }
            return ++b[1] <= 30;
        }

        /**
         * Must run on the server thread. It clears the sending flag and commits or refunds the
         * reservation at most once, since the reservation is removed.
         */
        void finish(ServerPlayer p, boolean success) {
            sending.remove(p.getUUID());
            MobileNetworkData.MessageReservation reservation = reservations.remove(p.getUUID());
            if (reservation != null) {
                MobileNetworkData data = MobileNetworkData.get(server.overworld());
                if (success) BillingNetwork.commitMessage(data, reservation);
                else data.refundMessage(reservation);
            }
        }

        @FunctionalInterface interface Work { MessageModel.Reply run() throws Exception; }

        /**
         * Runs a request's storage work on the single storage thread and posts the reply back on
         * the server thread. With a delay, the task is scheduled first and the player and actor
         * are checked again when it fires, so the send stays inside the same access it was
         * requested under. For SEND and REPLY every path ends in finish, so the sending flag and
         * the quota reservation are always released once.
         */
        void submit(ServerPlayer p, MessageModel.Request r, String who, Work work, long delay) {
            boolean send = r.action().equals("SEND") || r.action().equals("REPLY");
            // The delay queue is capped at 128 tasks. Past that the request is refused at once,
            // and a reserved message is refunded instead of being left pending.
            if (delay > 0 && delays.getQueue().size() >= 128) {
                if (send) finish(p, false);
                reply(p, MessageModel.Reply.error(r.request(), r.action(), "Espera antes de continuar."));
                return;
            }
            Runnable task = () -> {
            try {
                worker.execute(() -> {
                    MessageModel.Reply result;
                    try {
                        result = work.run();
                    } catch (Exception ex) {
                        LogUtils.getLogger().debug("Messages request", ex);
                        result = MessageModel.Reply.error(r.request(), r.action(), ex instanceof IllegalArgumentException ? ex.getMessage() : "No se pudo guardar o leer el mensaje.");
                    }
                    // A null result means the work answers by another route, as PHOTO does through
                    // a tick-driven transfer.
                    if (result == null) return;
                    MessageModel.Reply done = result;
                    server.execute(() -> {
                        // Settles the quota before the player check below, so a player who left or
                        // lost access is still committed or refunded exactly once.
                        if (send) finish(p, done.error().isEmpty());
                        if (!closed && server.getPlayerList().getPlayer(p.getUUID()) == p) try {
                            // The actor is resolved again on reply, because phone coverage or
                            // server-block access may have been lost while the work ran.
                            if (!actor(p, r.pos()).equals(who)) throw new IllegalArgumentException();
                            reply(p, done);
                        } catch (IllegalArgumentException ex) {
                            reply(p, MessageModel.Reply.error(r.request(), r.action(), "Acceso interrumpido."));
                        }
                    });
                });
            } catch (RejectedExecutionException ex) {
                server.execute(() -> { if (send) finish(p, false); if (!closed) reply(p, MessageModel.Reply.error(r.request(), r.action(), "Servidor ocupado. Reintenta.")); });
            }
            };
            if (delay > 0) {
                delays.schedule(() -> server.execute(() -> {
                    try {
                        // A closed service, a reconnected player entity or a changed actor cancels
                        // the delayed task. Sending messages are then refunded.
                        if (closed || server.getPlayerList().getPlayer(p.getUUID()) != p || !actor(p, r.pos()).equals(who)) throw new IllegalArgumentException();
                        task.run();
                    } catch (IllegalArgumentException ex) {
                        if (send) finish(p, false);
                        reply(p, MessageModel.Reply.error(r.request(), r.action(), "Acceso interrumpido."));
                    }
                }), delay, TimeUnit.MILLISECONDS);
            } else task.run();
        }

        /**
         * Only one download per player at a time.
         */
        void photo(ServerPlayer p, MessageModel.Request r, String who, byte[] bytes) {
            if (closed) return;
            if (outgoing.containsKey(p.getUUID())) {
                reply(p, MessageModel.Reply.error(r.request(), r.action(), "Espera a que termine la foto anterior."));
                return;
            }
            outgoing.put(p.getUUID(), new Transfer(r, who, bytes));
        }

        /**
         * Pending delays are dropped. Queued storage work may finish for up to 30 seconds, and its
         * replies are suppressed by closed.
         */
        void close() {
            closed = true;
            delays.shutdownNow();
            worker.shutdown();
            try { worker.awaitTermination(30, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
    }

    private static final class Transfer {
        final int request;
        final long pos;
        final String actor;
        final byte[] bytes;
        int offset;
        long next;
        Transfer(MessageModel.Request r, String actor, byte[] bytes) { this.request = r.request(); this.pos = r.pos(); this.actor = actor; this.bytes = bytes; }
    }

    public record SmsRequestPayload(String json) implements ModNetwork.NetworkPayload {
        /**
         * Requests are capped at 6000 characters each way.
         */
        @Override public void write(FriendlyByteBuf b) { b.writeUtf(json, 6000); }
        static SmsRequestPayload read(FriendlyByteBuf b) { return new SmsRequestPayload(b.readUtf(6000)); }
    }

    public record SmsReplyPayload(String json) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeUtf(json, 262144); }
        static SmsReplyPayload read(FriendlyByteBuf b) { return new SmsReplyPayload(b.readUtf(262144)); }
    }

    public record SmsNoticePayload(int unread, boolean sound) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(unread); b.writeBoolean(sound); }
        static SmsNoticePayload read(FriendlyByteBuf b) { return new SmsNoticePayload(b.readVarInt(), b.readBoolean()); }
    }

    public record SmsUploadPayload(int request, long pos, UUID transfer, int offset, int total, byte[] data) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(request); b.writeLong(pos); b.writeUUID(transfer); b.writeVarInt(offset); b.writeVarInt(total); b.writeByteArray(data); }
        /**
         * Upload chunks are capped at 12288 bytes.
         */
        static SmsUploadPayload read(FriendlyByteBuf b) { return new SmsUploadPayload(b.readVarInt(), b.readLong(), b.readUUID(), b.readVarInt(), b.readVarInt(), b.readByteArray(GramModel.CHUNK_BYTES)); }
    }

    public record SmsPhotoPayload(int request, int offset, int total, byte[] data) implements ModNetwork.NetworkPayload {
        @Override public void write(FriendlyByteBuf b) { b.writeVarInt(request); b.writeVarInt(offset); b.writeVarInt(total); b.writeByteArray(data); }
        static SmsPhotoPayload read(FriendlyByteBuf b) { return new SmsPhotoPayload(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(GramModel.CHUNK_BYTES)); }
    }
}
