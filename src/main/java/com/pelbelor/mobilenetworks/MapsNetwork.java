/*
 * Serves a phone-based maps feature on the server: client requests and photo uploads arrive as
 * payloads, are checked on the receiving thread, then run against a MapRepository on a single
 * storage worker, with replies handed back to the server thread. Chunk watch events queue chunks
 * for terrain sampling, and each server tick samples a few of them, sends the 16-colour result to
 * the players watching, and periodically flushes the samples to storage and broadcasts the new
 * revision. Photo downloads are split into chunks, queued per player and sent one chunk at a time
 * at the player's link pace. One Service holds all of this shared state for the current
 * MinecraftServer; it is replaced when the server changes and closed when the server stops.
 */
package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.pelbelor.mobilenetworks.gram.GramLink;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.gram.GramUploads;
import com.pelbelor.mobilenetworks.maps.MapModel;
import com.pelbelor.mobilenetworks.maps.MapRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "mobilenetworks")
public final class MapsNetwork {
    /**
     * Shared Gson used both to parse incoming request JSON and to serialize every reply.
     */
    private static final Gson JSON = new Gson();
    /**
     * Bound to one MinecraftServer at a time; the tick and logout handlers use it only if it
     * already exists.
     */
    private static Service service;

    /**
     * Creates the service lazily; if the held one belongs to another server it is closed first,
     * which flushes pending samples and waits for its worker, before a new one is built.
     */
    private static Service service(MinecraftServer server) {
        if (service == null || service.server != server) {
            if (service != null) {
                service.close();
            }
            service = new Service(server);
        }
        return service;
    }

    /**
     * Two server-bound handlers (requests and upload chunks) and five client-bound payload types,
     * each client type registered under a string key.
     */
    static void register(PayloadRegistrar r) {
        ModNetwork.registerServer(r, RequestPayload.class, RequestPayload::read, MapsNetwork::request);
        ModNetwork.registerServer(r, UploadPayload.class, UploadPayload::read, MapsNetwork::upload);
        ModNetwork.registerClient(r, ReplyPayload.class, ReplyPayload::read, "mapsReply");
        ModNetwork.registerClient(r, TilePayload.class, TilePayload::read, "mapsTile");
        ModNetwork.registerClient(r, PhotoPayload.class, PhotoPayload::read, "mapsPhoto");
        ModNetwork.registerClient(r, ExplorePayload.class, ExplorePayload::read, "mapsExplore");
        ModNetwork.registerClient(r, EpochPayload.class, EpochPayload::read, "mapsEpoch");
    }

    /**
     * Maps are reachable only while the player holds a phone and that player's gram link reports
     * online; the phone is checked before the link is looked up.
     */
    private static boolean online(ServerPlayer p) {
        if (!ModNetwork.hasPhone(p)) {
            return false;
        }
        return GramNetwork.linkFor(p).online();
    }

    /**
     * Failure reply: no places, no place, operator false, revision 0 and an empty stage id, with
     * the message in the last field.
     */
    private static MapModel.Reply error(int id, String action, String message) {
        return new MapModel.Reply(id, action, List.of(), null, false, 0, "", message);
    }

    private static void reply(ServerPlayer p, MapModel.Reply r) {
        ModNetwork.sendToPlayer(p, new ReplyPayload(JSON.toJson(r)));
    }

    /**
     * Malformed JSON or a request lacking action, dimension or target is dropped with no reply at
     * all, because there is no request id to answer. Rate limit, online and dimension failures
     * each get an error reply instead.
     */
    private static void request(RequestPayload payload, IPayloadContext context) {
        ServerPlayer p = ModNetwork.sender(context);
        if (p == null) {
            return;
        }
        final MapModel.Request r;
        try {
            r = JSON.fromJson(payload.json(), MapModel.Request.class);
            if (r == null || r.action() == null || r.dimension() == null || r.target() == null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            return;
        }

        Service s = service(p.server);
        // The rate limit counts every parsed request, including DISCARD.
        if (!s.allow(p.getUUID())) {
            reply(p, error(r.request(), r.action(), "Espera antes de continuar."));
            return;
        }
        // DISCARD skips the online and dimension checks so that a player's data can be cleared
        // while offline.
        boolean cleanup = r.action().equals("DISCARD");
        if (!cleanup && !online(p)) {
            reply(p, error(r.request(), r.action(), GramLink.OFFLINE_MESSAGE));
            return;
        }
        String dimension = p.serverLevel().dimension().location().toString();
        // From here on the player's actual dimension is used, never the requested one.
        if (!cleanup && !r.dimension().equals(dimension)) {
            reply(p, error(r.request(), r.action(), "Dimension no disponible."));
            return;
        }

        // Owner, author and operator status are read here, before the task is handed to the worker
        // thread that uses them.
        String owner = p.getUUID().toString();
        String author = p.getGameProfile().getName();
        boolean operator = p.hasPermissions(2);
        // A null result means the task delivers its own output (TILE, PHOTO) and no reply is sent;
        // exceptions thrown inside are turned into error replies by submit.
        s.submit(p, r.request(), r.action(), () -> {
            MapRepository db = s.db();
            MapModel.Place place = null;
            List<MapModel.Place> places = List.of();
            switch (r.action()) {
                case "VIEW" -> {
                    // A non-numeric target throws NumberFormatException, which is an
                    // IllegalArgumentException, so submit sends its message back to the client.
                    double zoom = Double.parseDouble(r.target());
                    if (!Double.isFinite(zoom) || zoom < 1.0 / 128 || zoom > 4) {
                        throw new IllegalArgumentException("Zoom no valido.");
                    }
                    // View radius in blocks: zoom 1 gives 512, zoom 4 gives 128, zoom 1/128 gives
                    // 65536.
                    int radius = (int) Math.ceil(512 / zoom);
                    places = db.view(dimension, r.x(), r.z(), radius, zoom, operator);
                }
                case "TILE" -> {
                    // The casts to long keep Math.abs from returning a negative value for
                    // Integer.MIN_VALUE, so extreme coordinates are rejected too.
                    if (r.level() < 0 || r.level() > 6 || Math.abs((long) r.x()) > 120_000L
                            || Math.abs((long) r.z()) > 120_000L) {
                        throw new IllegalArgumentException("Mapa no valido.");
                    }
                    byte[] data = db.readTile(new MapModel.TileKey(dimension, r.level(), r.x(), r.z()));
                    // Tiles go through deliver rather than reply, so they are dropped if the
                    // player left or went offline meanwhile; no Reply follows a tile.
                    s.deliver(p, new TilePayload(r.request(), dimension, r.level(), r.x(), r.z(), data));
                    return null;
                }
                case "CREATE" -> {
                    // New places may only be created in the dimension the player is in.
                    if (r.place() == null || !dimension.equals(r.place().dimension())) {
                        throw new IllegalArgumentException("Lugar no valido.");
                    }
                    place = db.create(owner, author, r.place());
                }
                case "DETAIL" -> place = db.get(r.target(), operator);
                case "DELETE" -> db.delete(r.target(), operator);
                case "ROTATE" -> place = db.rotate(r.target(), operator);
                case "ADD_PHOTO" -> {
                    // Exactly one photo must accompany the request; it is added to the place named
                    // by target.
                    if (r.place() == null || r.place().photos().size() != 1) {
                        throw new IllegalArgumentException("Foto no valida.");
                    }
                    place = db.addPhoto(r.target(), owner, r.place().photos().getFirst());
                }
                case "PHOTO" -> {
                    // Target has the form first/second; splitting at the first slash only, so any
                    // further slashes stay in the second part.
                    String[] parts = r.target().split("/", 2);
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("Foto no valida.");
                    }
                    byte[] bytes = db.photo(parts[0], parts[1], operator);
                    // Queue the photo in chunks; the tick handler sends them at the link's pace
                    s.server.execute(() -> {
                        if (!s.valid(p)) {
                            return;
                        }
                        ArrayDeque<PhotoPayload> queue = s.outgoing.computeIfAbsent(p.getUUID(), x -> new ArrayDeque<>());
                        // The limit is checked before adding, so one photo can push a queue past
                        // 36: with 36 chunks pending and a 10-chunk photo, the queue holds 46. A
                        // rejected photo gets an error reply here, outside submit.
                        if (queue.size() > 36) {
                            reply(p, error(r.request(), "PHOTO", "Demasiadas fotos pendientes."));
                            return;
                        }
                        // A photo of 2.5 × CHUNK_BYTES becomes three payloads at offsets 0,
                        // CHUNK_BYTES and 2 × CHUNK_BYTES, the last one half size. A zero-length
                        // photo queues nothing, so the client receives neither data nor a reply.
                        for (int offset = 0; offset < bytes.length; offset += GramModel.CHUNK_BYTES) {
                            queue.add(new PhotoPayload(r.request(), offset, bytes.length,
                                    Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + GramModel.CHUNK_BYTES))));
                        }
                    });
                    return null;
                }
                case "DISCARD" -> db.forget(owner);
                default -> throw new IllegalArgumentException("Accion no valida.");
            }
            // Places are non-empty only for VIEW; every successful reply carries the repository's
            // current revision.
            return new MapModel.Reply(r.request(), r.action(), places, place, operator, db.revision(), "", "");
        });
    }

    /**
     * Upload chunks are collected by GramUploads per player and transfer id; accept returns the
     * complete bytes once the last chunk arrives and null before that. Going offline discards the
     * partial upload.
     */
    private static void upload(UploadPayload packet, IPayloadContext context) {
        ServerPlayer p = ModNetwork.sender(context);
        if (p == null) {
            return;
        }
        Service s = service(p.server);
        if (!online(p)) {
            s.uploads.remove(p.getUUID());
            reply(p, error(packet.request(), "UPLOAD", GramLink.OFFLINE_MESSAGE));
            return;
        }
        try {
            byte[] data = s.uploads.accept(p.getUUID(), packet.transfer(), packet.offset(), packet.total(),
                    packet.data(), System.currentTimeMillis());
            if (data != null) {
                // The rate limit is charged once per completed upload, not per chunk.
                if (!s.allow(p.getUUID())) {
                    throw new IllegalArgumentException("Espera antes de subir otra foto.");
                }
                boolean operator = p.hasPermissions(2);
                // The string returned by stage is put in the reply's stage field for the client to
                // refer to later.
                s.submit(p, packet.request(), "UPLOAD", () -> new MapModel.Reply(packet.request(), "UPLOAD", List.of(), null, operator, 0,
                        s.db().stage(p.getUUID().toString(), data), ""));
            }
        } catch (IllegalArgumentException ex) {
            // Rejections from accept or from the rate limit are reported with their own message.
            reply(p, error(packet.request(), "UPLOAD", ex.getMessage()));
        }
    }

    @SubscribeEvent
    public static void watched(ChunkWatchEvent.Sent event) {
        Service s = service(event.getPlayer().server);
        String dim = event.getLevel().dimension().location().toString();
        String key = dim + "/" + event.getPos().toLong();
        Queued existing = s.samples.get(key);
        if (existing != null) {
            existing.players.add(event.getPlayer().getUUID());
            return;
        }
        if (s.samples.size() >= 8_192) {
            return;
        }
        s.samples.put(key, new Queued(event.getChunk(), dim, event.getPlayer().getUUID()));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (service == null || service.server != event.getServer()) {
            return;
        }
        Service s = service;
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<String, Queued>> it = s.samples.entrySet().iterator();
        // The samples map keeps insertion order, so the oldest queued chunks are handled first.
        // Each entry taken counts toward the per-tick budget and is removed even when it is then
        // skipped.
        for (int work = 0; work < s.samplesPerTick && it.hasNext(); work++) {
            Map.Entry<String, Queued> entry = it.next();
            Queued q = entry.getValue();
            it.remove();
            LevelChunk chunk = q.chunk.get();
            // Skip chunks that were unloaded or replaced since they were queued
            if (chunk == null || ((ServerLevel) chunk.getLevel()).getChunkSource()
                    .getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) {
                continue;
            }
            // Sample a 4x4 grid of surface points across the chunk
            byte[] colors = new byte[16];
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int i = 0; i < 16; i++) {
                int x = chunk.getPos().getMinBlockX() + i % 4 * 4 + 2;
                int z = chunk.getPos().getMinBlockZ() + i / 4 * 4 + 2;
                // The heightmap takes chunk-local coordinates, hence the & 15.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                pos.set(x, y, z);
                // A point counts as water if water is at the surface block or directly beneath it.
                boolean water = chunk.getFluidState(pos).is(FluidTags.WATER)
                        || chunk.getFluidState(pos.below()).is(FluidTags.WATER);
                // A biome without a registry key falls back to the plains colour.
                String biome = chunk.getLevel().getBiome(pos).unwrapKey()
                        .map(k -> k.location().toString()).orElse("minecraft:plains");
                colors[i] = MapModel.color(biome, water);
            }
            MapModel.Exploration sample = new MapModel.Exploration(q.dimension, chunk.getPos().x, chunk.getPos().z, colors);
            // Pending samples use the same key, so resampling a chunk replaces its earlier sample;
            // at 8192 distinct chunks new ones are not stored but are still sent to the players.
            if (s.pending.size() < 8_192) {
                s.pending.put(entry.getKey(), sample);
            }
            // Players no longer on the server are skipped.
            for (UUID id : q.players) {
                ServerPlayer p = s.server.getPlayerList().getPlayer(id);
                if (p != null) {
                    ModNetwork.sendToPlayer(p, new ExplorePayload(
                            sample.dimension(), sample.chunkX(), sample.chunkZ(), colors));
                }
            }
        }

        if (now >= s.nextSync) {
            // Syncs every syncSeconds; the first sync comes 60 seconds after the service was
            // created, whatever the configured value.
            s.nextSync = now + s.syncSeconds * 1_000L;
            s.flush();
        }
        Iterator<Map.Entry<UUID, ArrayDeque<PhotoPayload>>> queues = s.outgoing.entrySet().iterator();
        while (queues.hasNext()) {
            Map.Entry<UUID, ArrayDeque<PhotoPayload>> entry = queues.next();
            ServerPlayer p = s.server.getPlayerList().getPlayer(entry.getKey());
            // A missing or offline player loses the whole queue; a player still present gets one
            // offline error per distinct request id in it.
            if (p == null || !online(p)) {
                if (p != null) {
                    entry.getValue().stream().map(PhotoPayload::request).distinct()
                            .forEach(requestId -> reply(p, error(requestId, "PHOTO", GramLink.OFFLINE_MESSAGE)));
                }
                queues.remove();
                continue;
            }
            // Per-player pacing: nothing is sent before that player's next allowed time.
            if (now < s.nextPhoto.getOrDefault(entry.getKey(), 0L)) {
                continue;
            }
            if (!entry.getValue().isEmpty()) {
                // At most one chunk per player per tick.
                ModNetwork.sendToPlayer(p, entry.getValue().removeFirst());
            }
            // The next send time follows the link's chunkMillis, so slower links get photos more
            // slowly.
            s.nextPhoto.put(entry.getKey(), now + GramNetwork.linkFor(p).chunkMillis());
            if (entry.getValue().isEmpty()) {
                queues.remove();
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (service == null || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Service s = service;
        s.outgoing.remove(p.getUUID());
        s.uploads.remove(p.getUUID());
        s.nextPhoto.remove(p.getUUID());
        s.budgets.remove(p.getUUID());
        s.samples.values().forEach(q -> q.players.remove(p.getUUID()));
        try {
            s.worker.execute(() -> {
                try {
                    if (s.repository != null) {
                        s.repository.forget(p.getUUID().toString());
                    }
                } catch (IOException ex) {
                    LogUtils.getLogger().warn("Maps photo cleanup", ex);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        if (service != null) {
            service.close();
            service = null;
        }
    }

    /**
     * A chunk waiting to be sampled. The weak reference keeps the queue from holding unloaded
     * chunks in memory; players lists everyone who was sent the chunk while it waited.
     */
    private static final class Queued {
        final WeakReference<LevelChunk> chunk;
        final String dimension;
        final Set<UUID> players = new HashSet<>();

        Queued(LevelChunk chunk, String dimension, UUID player) {
            this.chunk = new WeakReference<>(chunk);
            this.dimension = dimension;
            players.add(player);
        }
    }

    @FunctionalInterface
    private interface Work {
        MapModel.Reply run() throws Exception;
    }

    /**
     * All state for one server. The maps of samples, photo queues, pacing and budgets are changed
     * by the event and payload handlers, and the repository only through the worker.
     */
    private static final class Service {
        final MinecraftServer server;
        /**
         * One thread with a queue of 128 tasks; any submission beyond that throws
         * RejectedExecutionException.
         */
        final ThreadPoolExecutor worker;
        final Map<String, Queued> samples = new LinkedHashMap<>();
        /**
         * Samples waiting for the next flush to storage, keyed like samples.
         */
        final Map<String, MapModel.Exploration> pending = new LinkedHashMap<>();
        final Map<UUID, ArrayDeque<PhotoPayload>> outgoing = new HashMap<>();
        final Map<UUID, Long> nextPhoto = new HashMap<>();
        /**
         * Per player: window start time in milliseconds, then the count of actions in that window.
         */
        final Map<UUID, long[]> budgets = new HashMap<>();
        final GramUploads uploads = new GramUploads();
        /**
         * Volatile because the config task on the worker writes these while the server thread
         * reads them.
         */
        volatile int syncSeconds = 60;
        volatile int samplesPerTick = 2;
        volatile boolean closed;
        long nextSync = System.currentTimeMillis() + 60_000L;
        MapRepository repository;

        Service(MinecraftServer server) {
            this.server = server;
            this.worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(128), r -> {
                        Thread t = new Thread(r, "Maps-storage");
                        t.setDaemon(true);
                        return t;
                    });
            // Loading the config is the first task given to the worker, so it runs before any
            // storage work. A missing file is written with the defaults, and any failure keeps the
            // defaults. Values are clamped, so sync-seconds 500 becomes 300 and samples-per-tick 0
            // becomes 1.
            worker.execute(() -> {
                try {
                    Path path = FMLPaths.CONFIGDIR.get().resolve("mobilenetworks-maps.properties");
                    Properties p = new Properties();
                    if (Files.exists(path)) {
                        try (InputStream in = Files.newInputStream(path)) {
                            p.load(in);
                        }
                    } else {
                        Files.createDirectories(path.getParent());
                        p.setProperty("sync-seconds", "60");
                        p.setProperty("samples-per-tick", "2");
                        try (OutputStream out = Files.newOutputStream(path)) {
                            p.store(out, "Maps: sync 30-300 seconds; 1-4 chunks sampled per tick. No forced chunk loading.");
                        }
                    }
                    syncSeconds = Math.clamp(Integer.parseInt(p.getProperty("sync-seconds", "60")), 30, 300);
                    samplesPerTick = Math.clamp(Integer.parseInt(p.getProperty("samples-per-tick", "2")), 1, 4);
                } catch (Exception ex) {
                    LogUtils.getLogger().warn("Maps: using default performance settings", ex);
                }
            });
        }

        /**
         * Opened lazily on first use; if the constructor throws, repository stays null and the
         * next call tries again.
         */
        MapRepository db() throws IOException {
            if (repository == null) {
                repository = new MapRepository(server.getWorldPath(LevelResource.ROOT)
                        .resolve("data/mobilenetworks_maps"));
            }
            return repository;
        }

        // At most 100 actions per player in each 5 second window
        boolean allow(UUID id) {
            long now = System.currentTimeMillis();
            long[] b = budgets.computeIfAbsent(id, k -> new long[]{now, 0});
            if (now - b[0] > 5_000L) {
                b[0] = now;
                b[1] = 0;
            }
            return ++b[1] <= 100;
        }

        boolean valid(ServerPlayer p) {
            // The identity check fails for a reconnected player, whose ServerPlayer object is new.
            return !closed && server.getPlayerList().getPlayer(p.getUUID()) == p && online(p);
        }

        void deliver(ServerPlayer p, ModNetwork.NetworkPayload payload) {
            // Work from the worker thread is moved to the server thread before it is sent.
            server.execute(() -> {
                if (valid(p)) {
                    ModNetwork.sendToPlayer(p, payload);
                }
            });
        }

        /**
         * Runs the task on the worker, then sends the result from the server thread to the same
         * player object if the service is open. Online status is checked again then, except for
         * DISCARD. A full worker queue is answered at once with a busy error.
         */
        void submit(ServerPlayer p, int id, String action, Work task) {
            try {
                worker.execute(() -> {
                    MapModel.Reply result;
                    try {
                        result = task.run();
                    } catch (Exception failure) {
                        LogUtils.getLogger().debug("Maps request failed", failure);
                        // Only IllegalArgumentException messages reach the client; any other
                        // failure gets a generic storage message.
                        result = error(id, action, failure instanceof IllegalArgumentException
                                ? failure.getMessage() : "No se ha podido guardar o cargar Maps.");
                    }
                    if (result == null) {
                        return;
                    }
                    MapModel.Reply done = result;
                    server.execute(() -> {
                        if (!closed && server.getPlayerList().getPlayer(p.getUUID()) == p) {
                            reply(p, action.equals("DISCARD") || online(p) ? done : error(id, action,
                                    GramLink.OFFLINE_MESSAGE));
                        }
                    });
                });
            } catch (RejectedExecutionException ex) {
                reply(p, error(id, action, "Maps esta ocupado. Reintentalo."));
            }
        }

        void flush() {
            // Needing two free slots keeps execute from being rejected; if it is skipped, samples
            // stay pending for the next sync.
            if (pending.isEmpty() || worker.getQueue().remainingCapacity() < 2) {
                return;
            }
            List<MapModel.Exploration> batch = new ArrayList<>(pending.values());
            // Pending is cleared before the write, so if an IOException occurs that batch is
            // logged and not queued again.
            pending.clear();
            worker.execute(() -> {
                try {
                    // Merges in slices of 256: 600 samples become 256, 256 and 88.
                    for (int i = 0; i < batch.size(); i += 256) {
                        db().merge(batch.subList(i, Math.min(batch.size(), i + 256)));
                    }
                    // Every connected player then receives the new revision as an epoch.
                    long epoch = db().revision();
                    server.execute(() -> {
                        if (!closed) {
                            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                ModNetwork.sendToPlayer(p, new EpochPayload(epoch));
                            }
                        }
                    });
                } catch (IOException ex) {
                    LogUtils.getLogger().error("Maps: cannot save explored terrain", ex);
                }
            });
        }

        void close() {
            // Flushing comes before setting closed so the final batch is queued; shutdown still
            // runs queued tasks, but replies and epoch broadcasts after this point are suppressed
            // by the closed checks.
            flush();
            closed = true;
            worker.shutdown();
            try {
                // Waits at most 30 seconds for queued storage work to finish.
                worker.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Request JSON is limited to 12000 characters each way.
     */
    public record RequestPayload(String json) implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeUtf(json, 12_000);
        }

        static RequestPayload read(FriendlyByteBuf b) {
            return new RequestPayload(b.readUtf(12_000));
        }
    }

    /**
     * Reply JSON may be up to 64000 characters, enough for larger place lists.
     */
    public record ReplyPayload(String json) implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeUtf(json, 64_000);
        }

        static ReplyPayload read(FriendlyByteBuf b) {
            return new ReplyPayload(b.readUtf(64_000));
        }
    }

    /**
     * Reading accepts at most 4096 pixel bytes per tile.
     */
    public record TilePayload(int request, String dimension, int level, int x, int z, byte[] pixels)
            implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(request);
            b.writeUtf(dimension, 128);
            b.writeVarInt(level);
            b.writeInt(x);
            b.writeInt(z);
            b.writeByteArray(pixels);
        }

        static TilePayload read(FriendlyByteBuf b) {
            return new TilePayload(b.readVarInt(), b.readUtf(128), b.readVarInt(),
                    b.readInt(), b.readInt(), b.readByteArray(4_096));
        }
    }

    /**
     * One sampled chunk: at most 16 colour bytes, one per grid point.
     */
    public record ExplorePayload(String dimension, int x, int z, byte[] colors) implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeUtf(dimension, 128);
            b.writeInt(x);
            b.writeInt(z);
            b.writeByteArray(colors);
        }

        static ExplorePayload read(FriendlyByteBuf b) {
            return new ExplorePayload(b.readUtf(128), b.readInt(), b.readInt(), b.readByteArray(16));
        }
    }

    /**
     * Carries the repository revision read after a flush.
     */
    public record EpochPayload(long epoch) implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeLong(epoch);
        }

        static EpochPayload read(FriendlyByteBuf b) {
            return new EpochPayload(b.readLong());
        }
    }

    /**
     * One upload chunk; offset and total place it within the whole file, and reading caps the data
     * at CHUNK_BYTES.
     */
    public record UploadPayload(int request, UUID transfer, int offset, int total, byte[] data)
            implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(request);
            b.writeUUID(transfer);
            b.writeVarInt(offset);
            b.writeVarInt(total);
            b.writeByteArray(data);
        }

        static UploadPayload read(FriendlyByteBuf b) {
            return new UploadPayload(b.readVarInt(), b.readUUID(), b.readVarInt(), b.readVarInt(),
                    b.readByteArray(GramModel.CHUNK_BYTES));
        }
    }

    /**
     * One photo download chunk; the request id, offset and total let the client reassemble the
     * file, whose data is capped at CHUNK_BYTES.
     */
    public record PhotoPayload(int request, int offset, int total, byte[] data) implements ModNetwork.NetworkPayload {
        @Override
        public void write(FriendlyByteBuf b) {
            b.writeVarInt(request);
            b.writeVarInt(offset);
            b.writeVarInt(total);
            b.writeByteArray(data);
        }

        static PhotoPayload read(FriendlyByteBuf b) {
            return new PhotoPayload(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(GramModel.CHUNK_BYTES));
        }
    }
}
