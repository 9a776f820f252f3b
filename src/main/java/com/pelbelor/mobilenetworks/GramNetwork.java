/*
 * Serves the phone's Gram feature on the server. Request packets and upload chunks must pass a
 * carried-phone check, a per-player rate budget and a live network link, and are then queued with
 * a delay equal to the link latency. tick hands due tasks to a single storage thread, which runs
 * GramRepository work and returns the reply to the server thread to be sent as JSON. Photo
 * downloads are split into chunks that tick releases at the link's chunk pace. All per-player
 * state lives in one Service bound to the current MinecraftServer: it is replaced when the server
 * object changes and torn down by stop, while logout drops one player's entries.
 */
package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.pelbelor.mobilenetworks.gram.GramLink;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.gram.GramRepository;
import com.pelbelor.mobilenetworks.gram.GramUploads;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GramNetwork {
    private static final Gson JSON = new Gson();
    /**
     * Created on demand by service(player); null before first use and again after stop.
     */
    private static Service service;

    private GramNetwork() {}

    static GramLink linkFor(ServerPlayer player) {
        return service(player).link(player);
    }

    /**
     * Dropping the sample makes the next link lookup re-read the network data instead of reusing a
     * result up to 500 ms old.
     */
    static void invalidateLink(UUID player) {
        if (service != null) service.links.remove(player);
    }

    /**
     * The two client-to-server payloads get handlers here; the three server-to-client payloads are
     * registered only with a name.
     */
    static void register(PayloadRegistrar registrar) {
        ModNetwork.registerServer(registrar, GramRequestPayload.class, GramRequestPayload::read, GramNetwork::request);
        ModNetwork.registerServer(registrar, GramUploadPayload.class, GramUploadPayload::read, GramNetwork::upload);
        ModNetwork.registerClient(registrar, GramReplyPayload.class, GramReplyPayload::read, "gramReply");
        ModNetwork.registerClient(registrar, GramPhotoPayload.class, GramPhotoPayload::read, "gramPhoto");
        ModNetwork.registerClient(registrar, GramSignalPayload.class, GramSignalPayload::read, "gramSignal");
    }

    /**
     * The server is compared by identity, so a new server instance gets a fresh Service with its
     * own world storage path. Closing the old one first can block for up to 15 seconds while its
     * pending writes finish.
     */
    private static Service service(ServerPlayer player) {
        if (service == null || service.server != player.server) {
            if (service != null) service.close();
            service = new Service(player.server);
        }
        return service;
    }

    private static void request(GramRequestPayload request, IPayloadContext context) {
        ServerPlayer player = ModNetwork.sender(context);
        if (player == null) return;
        if (!ModNetwork.hasPhone(player)) {
            send(player, GramModel.Reply.error(request.request, request.action, "Necesitas llevar el movil encima."));
            return;
        }
        Service current = service(player);
        // A byte count of 0 makes allow count this as one request against the 40-per-window limit.
        if (!current.allow(player.getUUID(), 0)) {
            send(player, GramModel.Reply.error(request.request, request.action, "Espera un momento antes de continuar."));
            return;
        }
        GramLink link = current.link(player);
        // The signal state goes out for every request that passes the budget, so the client's
        // indicator refreshes even when the action then fails offline.
        ModNetwork.sendToPlayer(player, new GramSignalPayload(link.online(), link.tier()));
        // A STATUS request stops here, so it only probes the signal.
        if (request.action.equals("STATUS")) return;
        // DISCARD skips both the online check and the latency delay, so cleanup still runs without
        // signal; every other action waits link.latencyMillis() before handle runs on the storage
        // thread.
        boolean cleanup = request.action.equals("DISCARD");
        if (!cleanup && !link.online()) {
            send(player, GramModel.Reply.error(request.request, request.action, GramLink.OFFLINE_MESSAGE));
            return;
        }
        current.later(player, request.request, request.action, cleanup ? 0 : link.latencyMillis(), () -> current.handle(player.getUUID(), request, player));
    }

    private static void upload(GramUploadPayload packet, IPayloadContext context) {
        ServerPlayer player = ModNetwork.sender(context);
        if (player == null) return;
        if (!ModNetwork.hasPhone(player)) {
            send(player, GramModel.Reply.error(packet.request, "UPLOAD", "Necesitas llevar el movil encima."));
            return;
        }
        Service current = service(player);
        // Upload chunks spend their byte length against the 512 KiB window instead of the request
        // count.
        if (!current.allow(player.getUUID(), packet.data.length)) {
            send(player, GramModel.Reply.error(packet.request, "UPLOAD", "Espera antes de subir otra foto."));
            return;
        }
        GramLink link = current.link(player);
        if (!link.online()) {
            // Losing signal mid-upload drops the player's partial upload, so any later upload
            // starts from scratch.
            current.uploads.remove(player.getUUID());
            ModNetwork.sendToPlayer(player, new GramSignalPayload(false, link.tier()));
            send(player, GramModel.Reply.error(packet.request, "UPLOAD", GramLink.OFFLINE_MESSAGE));
            return;
        }
        try {
            // accept returns null until the final chunk completes the photo. Only then is staging
            // scheduled after the link latency, and an IllegalArgumentException it throws for a
            // bad chunk becomes the error reply.
            byte[] photo = current.uploads.accept(player.getUUID(), packet.upload, packet.offset, packet.total, packet.data, System.currentTimeMillis());
            if (photo != null) current.later(player, packet.request, "UPLOAD", link.latencyMillis(),
                    () -> GramModel.Reply.media(packet.request, current.repository().stagePhoto(player.getUUID(), photo)));
        } catch (IllegalArgumentException ex) {
            send(player, GramModel.Reply.error(packet.request, "UPLOAD", ex.getMessage()));
        }
    }

    /**
     * Runs with the server; delayed tasks reach the storage thread, and queued photo chunks reach
     * the client, only from here.
     */
    public static void tick(MinecraftServer server) {
        if (service == null || service.server != server) return;
        long now = System.currentTimeMillis();
        for (Iterator<Delayed> waiting = service.delayed.iterator(); waiting.hasNext(); ) {
            Delayed task = waiting.next();
            // The identity check drops, without a reply, tasks whose player has left or
            // reconnected as a different ServerPlayer object.
            if (server.getPlayerList().getPlayer(task.player.getUUID()) != task.player) waiting.remove();
            else if (!task.action.equals("DISCARD") && (!ModNetwork.hasPhone(task.player) || !service.link(task.player).online())) {
                waiting.remove();
                send(task.player, GramModel.Reply.error(task.request, task.action, GramLink.OFFLINE_MESSAGE));
            }
            else if (now >= task.due) { waiting.remove(); service.submit(task.player, task.request, task.action, task.work); }
        }
        for (Iterator<Map.Entry<UUID, ArrayDeque<GramPhotoPayload>>> iterator = service.outbound.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Queues whose player is gone, carries no phone, or has nothing left are dropped
            // without a reply.
            if (player == null || !ModNetwork.hasPhone(player) || entry.getValue().isEmpty()) iterator.remove();
            else {
                GramLink link = service.link(player);
                if (!link.online()) {
                    ModNetwork.sendToPlayer(player, new GramSignalPayload(false, link.tier()));
                    // A photo split into several chunks gets one error per request id, not one per
                    // chunk.
                    entry.getValue().stream().map(GramPhotoPayload::request).distinct().forEach(id ->
                        send(player, GramModel.Reply.error(id, "PHOTO", GramLink.OFFLINE_MESSAGE)));
                    iterator.remove();
                } else if (now >= service.nextChunk.getOrDefault(entry.getKey(), 0L)) {
                    ModNetwork.sendToPlayer(player, entry.getValue().removeFirst());
                    service.nextChunk.put(entry.getKey(), now + link.chunkMillis());
                    if (entry.getValue().isEmpty()) iterator.remove();
                }
            }
        }
    }

    /**
     * Clears each per-player map at once, then asks the storage thread to forget the player's
     * stored uploads. The field is read instead of repository(), so a logout never opens storage,
     * and a full or shut-down worker means this cleanup is skipped.
     */
    public static void logout(ServerPlayer player) {
        if (service == null) return;
        Service current = service;
        UUID owner = player.getUUID();
        current.uploads.remove(owner);
        current.outbound.remove(owner);
        current.budgets.remove(owner);
        current.links.remove(owner);
        current.nextChunk.remove(owner);
        current.delayed.removeIf(task -> task.player.getUUID().equals(owner));
        try {
            current.worker.execute(() -> {
                try {
                    if (current.repository != null) {
                        current.repository.forgetUploads(owner);
                    }
                } catch (IOException ex) {
                    LogUtils.getLogger().warn("Gram: upload cleanup failed", ex);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Blocks for up to 15 seconds while pending writes finish, then forgets the service so the
     * next request builds a new one.
     */
    public static void stop() {
        if (service != null) service.close();
        service = null;
    }

    /**
     * Every reply goes out as the Gson JSON of a GramModel.Reply inside one payload.
     */
    private static void send(ServerPlayer player, GramModel.Reply reply) {
        ModNetwork.sendToPlayer(player, new GramReplyPayload(JSON.toJson(reply)));
    }

    private static final class Service {
        final MinecraftServer server;
        final Path root;
        /**
         * One thread with a 64-slot queue runs storage work one task at a time in submission
         * order. Further submissions throw RejectedExecutionException, and the daemon thread does
         * not keep the JVM alive.
         */
        final ThreadPoolExecutor worker;
        final GramUploads uploads = new GramUploads();
        /**
         * Keyed by player UUID: budgets holds rate windows, outbound pending photo chunks, links
         * cached signal samples, and nextChunk the earliest time of the next chunk send.
         */
        final Map<UUID, Budget> budgets = new HashMap<>();
        final Map<UUID, ArrayDeque<GramPhotoPayload>> outbound = new HashMap<>();
        final Map<UUID, SignalSample> links = new HashMap<>();
        final Map<UUID, Long> nextChunk = new HashMap<>();
        /**
         * Tasks waiting for their due time, in arrival order; tick moves them to the worker.
         */
        final ArrayDeque<Delayed> delayed = new ArrayDeque<>();
        /**
         * Volatile because the storage thread and server callbacks read it to drop results once
         * close has started.
         */
        volatile boolean closed;
        /**
         * Stays null until the first storage operation calls repository(), and logout relies on
         * that.
         */
        GramRepository repository;

        Service(MinecraftServer server) {
            this.server = server;
            this.root = server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_gram");
            worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), task -> { Thread thread = new Thread(task, "Gram-server-storage"); thread.setDaemon(true); return thread; });
        }

        /**
         * An IOException from opening the repository reaches submit, which logs it and sends the
         * generic retry error.
         */
        GramRepository repository() throws IOException {
            if (repository == null) repository = new GramRepository(root);
            return repository;
        }

        /**
         * The cache key is the dimension plus the selected network id, so changing either bypasses
         * the cache. The allowed-network check runs before the cache lookup on every call and
         * caches OFFLINE when it fails. Otherwise a fresh sample is taken at most every 500 ms,
         * online with the selected signal's tier, or OFFLINE when there is no signal.
         */
        GramLink link(ServerPlayer player) {
            MobileNetworkData data = MobileNetworkData.get(player.serverLevel());
            String route = player.serverLevel().dimension().location() + "/" + data.selectedNetworkId(player);
            long now = System.currentTimeMillis();
            SignalSample sample = links.get(player.getUUID());
            if (!data.hasAllowedSelectedNetwork(player)) {
                GramLink offline = GramLink.OFFLINE;
                links.put(player.getUUID(), new SignalSample(route, now + 500, offline));
                return offline;
            }
            if (sample != null && sample.route.equals(route) && now < sample.expires) return sample.link;
            GramLink link = data.selectedSignal(player).map(signal -> new GramLink(true, signal.tier())).orElse(GramLink.OFFLINE);
            links.put(player.getUUID(), new SignalSample(route, now + 500, link));
            return link;
        }

        /**
         * Allows 256 waiting tasks in all and 16 per player, matched by object identity; past
         * either cap the request is answered with an error instead of being queued. due is an
         * absolute wall-clock time in milliseconds.
         */
        void later(ServerPlayer player, int request, String action, long delay, Work work) {
            if (delayed.size() >= 256 || delayed.stream().filter(task -> task.player == player).count() >= 16) send(player, GramModel.Reply.error(request, action, "Demasiadas operaciones pendientes. Espera un momento."));
            else delayed.add(new Delayed(player, request, action, System.currentTimeMillis() + delay, work));
        }

        /**
         * Uses fixed 5-second windows per player, reset by the first call at least 5000 ms after
         * the window began. Zero-byte calls are counted as requests, up to 40 per window. Other
         * calls only add bytes, up to 524288. For example, 42 chunks of 12288 bytes total 516096
         * and pass, the 43rd reaches 528384 and is refused, and refused bytes still count until
         * the reset.
         */
        boolean allow(UUID owner, int bytes) {
            long now = System.currentTimeMillis();
            Budget budget = budgets.computeIfAbsent(owner, ignored -> new Budget(now));
            if (now - budget.start >= 5000) { budget.start = now; budget.requests = 0; budget.bytes = 0; }
            if (bytes == 0) return ++budget.requests <= 40;
            budget.bytes += bytes;
            return budget.bytes <= 512 * 1024;
        }

        /**
         * An IllegalArgumentException becomes an error carrying its message, and any other
         * exception is logged and becomes a generic retry error. The reply returns to the server
         * thread and is sent only if the service is open and the same player object is online. A
         * reply to anything but DISCARD is swapped for the offline error if the phone or signal
         * was lost meanwhile, and a null result sends nothing.
         */
        void submit(ServerPlayer player, int request, String action, Work task) {
            try {
                worker.execute(() -> {
                    GramModel.Reply result;
                    try { result = task.run(); }
                    catch (IllegalArgumentException ex) { result = GramModel.Reply.error(request, action, ex.getMessage()); }
                    catch (Exception ex) {
                        LogUtils.getLogger().error("Gram: storage operation failed", ex);
                        result = GramModel.Reply.error(request, action, "No se ha podido guardar o cargar Gram. Reintentalo.");
                    }
                    if (result == null || closed) return;
                    GramModel.Reply finalResult = result;
                    server.execute(() -> {
                        if (!closed && server.getPlayerList().getPlayer(player.getUUID()) == player) {
                            send(player, !action.equals("DISCARD") && (!ModNetwork.hasPhone(player) || !link(player).online())
                                ? GramModel.Reply.error(request, action, GramLink.OFFLINE_MESSAGE)
                                : finalResult);
                        }
                    });
                });
            } catch (RejectedExecutionException ex) {
                send(player, GramModel.Reply.error(request, action, "Gram esta ocupado. Reintentalo en unos segundos."));
            }
        }

        /**
         * Dispatches on the action string, and the lists a branch does not fill stay empty in the
         * reply. An unknown action throws, which submit turns into an error reply carrying the
         * message.
         */
        GramModel.Reply handle(UUID owner, GramRequestPayload r, ServerPlayer player) throws IOException {
            GramRepository db = repository();
            String account = r.account;
            List<GramModel.Account> accounts = List.of();
            List<GramModel.Post> posts = List.of();
            List<GramModel.Comment> comments = List.of();
            List<GramModel.Notice> notices = List.of();
            long cursor = 0;
            boolean more = false;
            switch (r.action) {
                // The change runs before the session read, so the reply carries the account list
                // and whichever account is active after the change.
                case "SESSION", "CREATE", "SELECT", "AVATAR" -> {
                    if (r.action.equals("CREATE")) db.createAccount(owner, r.text, r.target);
                    if (r.action.equals("SELECT")) db.select(owner, account);
                    if (r.action.equals("AVATAR")) db.avatar(owner, account, r.target);
                    GramModel.Session session = db.session(owner);
                    accounts = session.accounts();
                    account = session.active();
                }
                case "FEED", "PROFILE" -> {
                    GramModel.Page<GramModel.Post> page = db.feed(owner, account, r.cursor, r.action.equals("PROFILE"));
                    posts = page.items(); cursor = page.cursor(); more = page.more();
                }
                case "PUBLISH" -> posts = List.of(db.publish(owner, account, r.text, r.location, r.photos));
                case "POST" -> posts = List.of(db.post(owner, account, r.target));
                case "LIKE" -> posts = List.of(db.like(owner, account, r.target, r.flag));
                // COMMENT writes first, so both the returned comment page and the refreshed post
                // already include the new comment.
                case "COMMENTS", "COMMENT" -> { if (r.action.equals("COMMENT")) db.comment(owner, account, r.target, r.text); GramModel.Page<GramModel.Comment> page = db.comments(owner, account, r.target, r.cursor); comments = page.items(); cursor = page.cursor(); more = page.more(); posts = List.of(db.post(owner, account, r.target)); }
                case "DELETE" -> db.delete(owner, account, r.target);
                case "NOTICES" -> { GramModel.Page<GramModel.Notice> page = db.notifications(owner, account, r.cursor); notices = page.items(); cursor = page.cursor(); more = page.more(); }
                // account is cleared so the unread lookup below is skipped.
                case "DISCARD" -> { db.discard(owner, r.target); account = ""; }
                // The bytes are read on the storage thread and queued on the server thread.
                // Returning null tells submit to send no reply, since the client receives chunk
                // payloads instead.
                case "PHOTO" -> {
                    byte[] data = db.photo(r.target);
                    server.execute(() -> {
                        if (closed || server.getPlayerList().getPlayer(owner) != player) return;
                        if (!ModNetwork.hasPhone(player) || !link(player).online()) {
                            send(player, GramModel.Reply.error(r.request, "PHOTO", GramLink.OFFLINE_MESSAGE));
                            return;
                        }
                        ArrayDeque<GramPhotoPayload> queue = outbound.computeIfAbsent(owner, ignored -> new ArrayDeque<>());
                        // A limit of 44 queued chunks at 12288 bytes each, counting this photo's,
                        // bounds the pending data to about 528 KiB per player.
                        if (queue.size() + (data.length + GramModel.CHUNK_BYTES - 1) / GramModel.CHUNK_BYTES > 44) {
                            send(player, GramModel.Reply.error(r.request, "PHOTO", "Demasiadas fotos pendientes."));
                            return;
                        }
                        // Queued chunks are sent from tick() at the link's pace
                        for (int offset = 0; offset < data.length; offset += GramModel.CHUNK_BYTES) {
                            // Each chunk carries its offset and the full length so the client can
                            // reassemble the photo; the last chunk is shorter when the length is
                            // not a multiple of CHUNK_BYTES.
                            queue.add(new GramPhotoPayload(r.request, r.target, offset, data.length, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + GramModel.CHUNK_BYTES))));
                        }
                    });
                    return null;
                }
                default -> throw new IllegalArgumentException("Accion de Gram no valida.");
            }
            // The unread count is looked up only when an account is set, and is 0 otherwise.
            int unread = account.isEmpty() ? 0 : db.unread(owner, account);
            return new GramModel.Reply(r.request, r.action, account, accounts, posts, comments, notices, cursor, more, unread, "", "");
        }

        /**
         * Sets closed first so in-flight results are dropped, gives queued storage work up to 15
         * seconds, restores the interrupt flag if interrupted, and then empties the queues and
         * caches.
         */
        void close() { closed = true; worker.shutdown(); try { if (!worker.awaitTermination(15, TimeUnit.SECONDS)) LogUtils.getLogger().warn("Gram: storage is still finishing pending writes"); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); } outbound.clear(); delayed.clear(); links.clear(); nextChunk.clear(); }
    }

    /**
     * May throw anything, because submit turns failures into error replies; a null result means
     * the work replies by its own means.
     */
    @FunctionalInterface
    private interface Work { GramModel.Reply run() throws Exception; }

    /**
     * route is the dimension/network key the sample was taken for, and expires is wall-clock
     * milliseconds.
     */
    private record SignalSample(String route, long expires, GramLink link) {}

    /**
     * due is the wall-clock millisecond time at which tick hands work to the storage thread.
     */
    private record Delayed(ServerPlayer player, int request, String action, long due, Work work) {}

    /**
     * Mutable counters for allow; start is the window's wall-clock start in milliseconds.
     */
    private static final class Budget {
        long start;
        int requests;
        int bytes;

        Budget(long start) {
            this.start = start;
        }
    }

    /**
     * Strings are read with the same caps they are written with: action 16, account 36, target 80,
     * text 500. The photo count is checked before any id is read, and a negative cursor is clamped
     * to 0.
     */
    public record GramRequestPayload(int request, String action, String account, String target, String text, String location, List<String> photos, long cursor, boolean flag) implements ModNetwork.NetworkPayload {
        private static GramRequestPayload read(FriendlyByteBuf buffer) {
            int request = buffer.readVarInt();
            String action = buffer.readUtf(16);
            String account = buffer.readUtf(36);
            String target = buffer.readUtf(80);
            String text = buffer.readUtf(500);
            String location = buffer.readUtf(GramModel.MAX_LOCATION);
            int count = buffer.readVarInt();
            if (count < 0 || count > GramModel.MAX_PHOTOS) throw new IllegalArgumentException("Too many Gram photos");
            List<String> photos = new ArrayList<>();
            for (int i = 0; i < count; i++) photos.add(buffer.readUtf(36));
            return new GramRequestPayload(request, action, account, target, text, location, photos, Math.max(0, buffer.readLong()), buffer.readBoolean());
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(request); buffer.writeUtf(action, 16); buffer.writeUtf(account, 36); buffer.writeUtf(target, 80); buffer.writeUtf(text, 500); buffer.writeUtf(location, GramModel.MAX_LOCATION); buffer.writeVarInt(photos.size()); for (String photo : photos) buffer.writeUtf(photo, 36); buffer.writeLong(cursor); buffer.writeBoolean(flag);
        }
    }

    /**
     * Data is capped at CHUNK_BYTES on read; offset and total are handed to GramUploads.accept as
     * received.
     */
    public record GramUploadPayload(int request, UUID upload, int offset, int total, byte[] data) implements ModNetwork.NetworkPayload {
        private static GramUploadPayload read(FriendlyByteBuf buffer) {
            return new GramUploadPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readByteArray(GramModel.CHUNK_BYTES));
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(request); buffer.writeUUID(upload); buffer.writeVarInt(offset); buffer.writeVarInt(total); buffer.writeByteArray(data);
        }
    }

    /**
     * Carries the Gson-serialized Reply, limited to 48000 characters each way.
     */
    public record GramReplyPayload(String json) implements ModNetwork.NetworkPayload {
        private static GramReplyPayload read(FriendlyByteBuf buffer) { return new GramReplyPayload(buffer.readUtf(48000)); }

        @Override
        public void write(FriendlyByteBuf buffer) { buffer.writeUtf(json, 48000); }
    }

    /**
     * writeEnum and readEnum send the tier by ordinal, so client and server must share the same
     * SignalTier order.
     */
    public record GramSignalPayload(boolean online, SignalTier tier) implements ModNetwork.NetworkPayload {
        private static GramSignalPayload read(FriendlyByteBuf buffer) { return new GramSignalPayload(buffer.readBoolean(), buffer.readEnum(SignalTier.class)); }

        @Override
        public void write(FriendlyByteBuf buffer) { buffer.writeBoolean(online); buffer.writeEnum(tier); }
    }

    /**
     * One slice of a stored image, with the image id of up to 36 characters, the slice's offset
     * and the image's total length.
     */
    public record GramPhotoPayload(int request, String image, int offset, int total, byte[] data) implements ModNetwork.NetworkPayload {
        private static GramPhotoPayload read(FriendlyByteBuf buffer) { return new GramPhotoPayload(buffer.readVarInt(), buffer.readUtf(36), buffer.readVarInt(), buffer.readVarInt(), buffer.readByteArray(GramModel.CHUNK_BYTES)); }

        @Override
        public void write(FriendlyByteBuf buffer) { buffer.writeVarInt(request); buffer.writeUtf(image, 36); buffer.writeVarInt(offset); buffer.writeVarInt(total); buffer.writeByteArray(data); }
    }
}
