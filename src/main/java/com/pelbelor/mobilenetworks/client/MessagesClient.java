/*
 * Client-side state for the messaging feature: it sends JSON requests to the server, matches
 * replies to them by request id, and keeps a small reply cache that is saved to and loaded from a
 * JSON file. Each request goes into `pending` with a 120-second deadline, and `receive`, `fail` or
 * a finished photo download removes it. `tick` drives the timed work: it sends one queued upload
 * chunk at a time, saves the cache at most every few seconds, and fails requests that have
 * expired. `login` picks the cache file for the current world and player and loads it on a worker
 * thread, and `logout` saves the cache and resets all state.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;
import com.pelbelor.mobilenetworks.MessagesNetwork;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.messages.MessageModel;
import com.pelbelor.mobilenetworks.messages.MessageTransport;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Estado del cliente de mensajes y su caché local en disco.
 */
@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class MessagesClient {
    /**
     * HTML escaping is off, so characters such as < and > in message text are written unchanged in
     * request JSON and in the cache file.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Incremented before use, so the first request id is 1; `avatar` relies on this by predicting
     * the next id as `serial + 1`.
     */
    private static int serial;

    /**
     * `expires` is a wall-clock deadline in milliseconds, and `key` is the cache key built by
     * `request`. A `pos` of `Long.MIN_VALUE` is the only one whose replies are stored in and
     * served from `history`.
     */
    private record Pending(long expires, long pos, String action, String key,
                           Consumer<MessageModel.Reply> callback) {
    }

    private static final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * Access-ordered, because the third argument is true: each `get` or `put` moves the entry to
     * the end, so the first key is the least recently used one, and trimming removes from the
     * front.
     */
    private static final LinkedHashMap<String, MessageModel.Reply> history =
            new LinkedHashMap<>(64, 0.75F, true);
    /**
     * One thread with a queue of four, so at most five cache tasks are held at once; a further
     * `execute` throws `RejectedExecutionException`, which `login` and `saveHistory` catch. The
     * daemon flag keeps this thread from holding the JVM open.
     */
    private static final ThreadPoolExecutor cacheWorker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4),
            r -> {
                Thread t = new Thread(r, "Messages-local-cache");
                t.setDaemon(true);
                return t;
            });
    private static Path historyFile;
    /**
     * Incremented on each login and logout, so a cache load started in an earlier session sees a
     * different value and discards its result.
     */
    private static int cacheEpoch;
    private static boolean historyDirty;
    private static long nextSave;

    /**
     * An unknown signal state counts as online, so cached replies are only served after the signal
     * is known to be down.
     */
    static boolean offline() {
        return GramClient.signalKnown && !GramClient.online();
    }

    /**
     * Maps "pos/profile" keys to paths returned by `GramClient.local`; like `history` it is
     * access-ordered and trimmed from the least recently used end.
     */
    private static final LinkedHashMap<String, String> photos = new LinkedHashMap<>(32, .75F, true);
    /**
     * Earliest time in milliseconds at which an avatar download may be tried again; `tick` drops
     * an entry once that time has passed.
     */
    private static final Map<String, Long> retry = new HashMap<>();
    private static final ArrayDeque<MessagesNetwork.SmsUploadPayload> outgoing = new ArrayDeque<>();
    /**
     * The one avatar download in progress, or null; `avatar` starts no second download while this
     * is set.
     */
    private static Download download;
    private static long nextChunk;

    static long revision;
    static int unread;

    /**
     * Collects photo chunks in order: `bytes` is allocated at the first chunk to the announced
     * total, and `offset` counts the bytes received so far.
     */
    private static final class Download {
        final int request;
        final String key;
        byte[] bytes;
        int offset;

        Download(int request, String key) {
            this.request = request;
            this.key = key;
        }
    }

    /**
     * Offline `LIST`, `THREAD` and `CONTACTS` requests at `Long.MIN_VALUE` are answered at once
     * from `history`, or with an empty reply if nothing is cached. Any other request is checked by
     * `MessageTransport.admissionError` and then registered before it is sent, so a failed send
     * can be reported through `fail`.
     */
    static void request(long pos, String action, String target, String recipient,
                        String text, String name, String photo, boolean verified,
                        boolean respondible, int cursor,
                        Consumer<MessageModel.Reply> callback) {
        int id = ++serial;
        // For example, a `THREAD` request for target "abc" at cursor 0 uses the key
        // "THREAD/abc/0".
        String key = action + "/" + target + "/" + cursor;
        if (pos == Long.MIN_VALUE && offline()
                && (action.equals("LIST") || action.equals("THREAD")
                || action.equals("CONTACTS"))) {
            MessageModel.Reply cached = history.get(key);
            // The cached data is rebuilt under the new id with an empty error, so callers cannot
            // tell it apart from a fresh reply.
            callback.accept(cached == null
                    ? new MessageModel.Reply(id, action, "", List.of(), List.of(),
                    List.of(), List.of(), null, null, "", 0)
                    : new MessageModel.Reply(
                    id, action, "", cached.profiles(), cached.contacts(), cached.chats(),
                    cached.messages(), cached.chat(), cached.profile(), cached.media(),
                    cached.cursor()));
            return;
        }
        String admission = MessageTransport.admissionError(
                Minecraft.getInstance().getConnection() != null,
                pending.size());
        // A non-empty string means the request was refused; the callback gets it as an error, and
        // nothing is registered or sent.
        if (!admission.isEmpty()) {
            callback.accept(MessageModel.Reply.error(id, action, admission));
            return;
        }
        pending.put(id, new Pending(System.currentTimeMillis() + 120_000L, pos, action,
                key, callback));
        try {
            ModNetwork.sendToServer(new MessagesNetwork.SmsRequestPayload(JSON.toJson(
                    new MessageModel.Request(id, action, pos, target, recipient, text,
                            name, photo, verified, respondible, cursor))));
        } catch (RuntimeException ex) {
            fail(id, UiText.tr("No hay conexion con el servidor."));
        }
    }

    static void query(long pos, String action, String target, int cursor,
                      Consumer<MessageModel.Reply> callback) {
        // Read-style shorthand: the text, name and photo fields are empty, `verified` is false and
        // `respondible` is true.
        request(pos, action, target, "", "", "", "", false, true, cursor, callback);
    }

    public static void receive(MessagesNetwork.SmsReplyPayload packet) {
        MessageModel.Reply r = JSON.fromJson(packet.json(), MessageModel.Reply.class);
        if (r == null) return;
        Pending p = pending.remove(r.request());
        // Ids that are unknown, whether already failed, expired, completed or cleared by `logout`,
        // are ignored.
        if (p == null) return;
        if (p.pos == Long.MIN_VALUE && r.error().isEmpty()) {
            // List replies are stored under their request key, and any other reply that carries a
            // chat is stored as page 0 of that chat's thread. The loop then evicts the least
            // recently used entries down to 64.
            if (r.action().equals("LIST") || r.action().equals("THREAD")
                    || r.action().equals("CONTACTS")) history.put(p.key, r);
            else if (r.chat() != null)
                history.put("THREAD/" + r.chat().id() + "/0", r);
            while (history.size() > 64) history.remove(history.keySet().iterator().next());
            // The file is not written here; `tick` saves it later through `saveHistory`.
            historyDirty = true;
        }
        p.callback.accept(r);
    }

    static void upload(long pos, byte[] bytes, Consumer<MessageModel.Reply> callback) {
        // Only one upload may be queued at a time. A rejected upload gets an error reply with id 0
        // and is never registered in `pending`.
        if (!outgoing.isEmpty() || pending.size() >= 32 || bytes.length > GramModel.MAX_IMAGE_BYTES) {
            callback.accept(MessageModel.Reply.error(0, "UPLOAD", bytes.length > GramModel.MAX_IMAGE_BYTES
                    ? UiText.tr("La foto es demasiado grande.") : UiText.tr("Espera a que termine la foto anterior.")));
            return;
        }
        int id = ++serial;
        pending.put(id, new Pending(System.currentTimeMillis() + 120_000L, pos, "UPLOAD",
                "", callback));
        // Each chunk carries the same transfer id, its byte offset and the total length. For a
        // file two and a half chunk sizes long, the loop yields offsets 0, `CHUNK_BYTES` and `2 *
        // CHUNK_BYTES`, and the last chunk holds half a chunk.
        UUID transfer = UUID.randomUUID();
        for (int i = 0; i < bytes.length; i += GramModel.CHUNK_BYTES) {
            outgoing.add(new MessagesNetwork.SmsUploadPayload(
                    id, pos, transfer, i, bytes.length,
                    Arrays.copyOfRange(bytes, i, Math.min(bytes.length,
                            i + GramModel.CHUNK_BYTES))));
        }
    }

    static void avatar(GuiGraphics g, long pos, String profile, String photo,
                       int x, int y, int size, int background) {
        // A cached photo is drawn directly. Otherwise a placeholder person icon is drawn, and a
        // download starts only if a photo exists, no download is running, the retry time has
        // passed, and the cache is not offline for `Long.MIN_VALUE`.
        String key = pos + "/" + profile;
        String path = photos.get(key);
        if (path != null) {
            MessageAvatars.photo(g, path, x, y, size, background);
            return;
        }
        g.fill(x, y, x + size, y + size, 0xFFE5EEF5);
        MessageAvatars.mask(g, x, y, size, background);
        GramIcons.draw(g, GramIcons.Icon.PERSON,
                x + size / 2, y + size / 2, 0xFF59788F, false);
        if (photo.isEmpty() || download != null
                || System.currentTimeMillis() < retry.getOrDefault(key, 0L)) return;
        if (pos == Long.MIN_VALUE && offline()) return;
        // This equals the id `query` will assign, because `request` increments `serial` before
        // using it, so incoming photo chunks can be matched to `download`.
        int id = serial + 1;
        download = new Download(id, key);
        query(pos, "PHOTO", profile, 0, r -> {
            // The callback runs on a reply or an error; it also sets a 15-second retry delay even
            // after success.
            if (download != null && download.request == id) download = null;
            retry.put(key, System.currentTimeMillis() + 15_000L);
        });
    }

    public static void photo(MessagesNetwork.SmsPhotoPayload p) {
        Download d = download;
        if (d == null || d.request != p.request()) return;
        // Rejects a total outside the range 4 to `MAX_IMAGE_BYTES`, a chunk out of order, an empty
        // chunk, a chunk that overruns the total, or a total that changes between chunks. For
        // example, with a total of 10 and a first chunk of 6 bytes, the next chunk must start at
        // offset 6 and hold at most 4 bytes.
        if (p.total() < 4 || p.total() > GramModel.MAX_IMAGE_BYTES || p.offset() != d.offset
                || p.data().length == 0 || p.data().length > p.total() - d.offset
                || d.bytes != null && d.bytes.length != p.total()) {
            fail(p.request(), UiText.tr("Foto incompleta."));
            return;
        }
        if (d.bytes == null) d.bytes = new byte[p.total()];
        System.arraycopy(p.data(), 0, d.bytes, d.offset, p.data().length);
        d.offset += p.data().length;
        if (d.offset != d.bytes.length) return;
        // When the photo completes, its request is removed without calling the callback, so a
        // later reply with that id is ignored by `receive`.
        pending.remove(p.request());
        download = null;
        photos.put(d.key, GramClient.local(d.bytes));
        while (photos.size() > 24) GramClient.releaseLocal(photos.remove(photos.keySet().iterator().next()));
    }

    public static void notice(MessagesNetwork.SmsNoticePayload p) {
        // `unread` always follows the latest notice, but `revision` and the notification change
        // only for notices that carry sound. For example, a count of 3 produces "3 mensaje(s) sin
        // leer".
        unread = p.unread();
        if (p.sound()) revision++;
        if (p.unread() > 0 && p.sound())
            ClientNetworkHandlers.callNotification(new PhoneCalls.CallNotificationPayload(
                    UiText.tr("Mensajes"), p.unread() + UiText.tr(" mensaje(s) sin leer"), true));
    }

    private static void fail(int id, String reason) {
        // Does nothing if the request is already gone, so only the first outcome reaches the
        // callback.
        Pending p = pending.remove(id);
        if (p != null)
            p.callback.accept(MessageModel.Reply.error(id, p.action, reason));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        long now = System.currentTimeMillis();
        // Expired retry delays are removed here so `avatar` may try those photos again.
        retry.entrySet().removeIf(e -> now >= e.getValue());
        if (historyDirty && historyFile != null && now >= nextSave) saveHistory();
        // At most one chunk is sent per tick, at least 50 ms apart. Chunks whose request has
        // failed or expired are dropped unsent, but they still use up the slot.
        if (!outgoing.isEmpty() && now >= nextChunk) {
            MessagesNetwork.SmsUploadPayload chunk = outgoing.removeFirst();
            if (pending.containsKey(chunk.request())) ModNetwork.sendToServer(chunk);
            nextChunk = now + 50L;
        }
        // Iterates over a copy because `fail` removes entries from `pending`.
        for (Map.Entry<Integer, Pending> e : new ArrayList<>(pending.entrySet()))
            if (now >= e.getValue().expires)
                fail(e.getKey(), UiText.tr("El servidor no ha respondido. Reintentalo."));
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        Minecraft mc = Minecraft.getInstance();
        // The cache is keyed by the singleplayer world path, the server address in lower case, or
        // "unknown". This is combined with the player UUID into a name-based UUID, so each world
        // and player pair gets its own file.
        String world = mc.getSingleplayerServer() != null
                ? mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().toString()
                : mc.getCurrentServer() == null ? "unknown" : mc.getCurrentServer().ip.toLowerCase(Locale.ROOT);
        String namespace = UUID.nameUUIDFromBytes((world + "/" + mc.getGameProfile().getId())
                .getBytes(StandardCharsets.UTF_8)).toString();
        historyFile = mc.gameDirectory.toPath().resolve(
                "mobilenetworks/message-cache/" + namespace + ".json");
        Path file = historyFile;
        // The epoch is captured so the result is applied only if no logout or newer login has
        // happened since.
        int epoch = ++cacheEpoch;
        try { cacheWorker.execute(() -> {
            try {
                // A missing file or one larger than 8,000,000 bytes is skipped, leaving the cache
                // empty.
                if (!Files.isRegularFile(file) || Files.size(file) > 8_000_000) return;
                Type type = new TypeToken<Map<String, MessageModel.Reply>>() {}.getType();
                Map<String, MessageModel.Reply> loaded =
                        JSON.fromJson(Files.readString(file), type);
                // The loaded entries are merged on the game thread, which owns `history`.
                // `putIfAbsent` keeps replies that arrived since login, and the merge stops at 64
                // entries.
                mc.execute(() -> {
                    if (epoch != cacheEpoch || loaded == null) return;
                    for (Map.Entry<String, MessageModel.Reply> entry : loaded.entrySet()) {
                        if (history.size() >= 64) break;
                        history.putIfAbsent(entry.getKey(), entry.getValue());
                    }
                });
            } catch (Exception ex) {
                LogUtils.getLogger().debug("Local message cache", ex);
            }
        }); } catch (RejectedExecutionException ignored) {}
    }

    private static void saveHistory() {
        Path file = historyFile;
        if (file == null) return;
        // The copy is taken on the game thread so the worker never reads the live map;
        // `Map.copyOf` does not keep the access order.
        Map<String, MessageModel.Reply> snapshot = Map.copyOf(history);
        try { cacheWorker.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                // The data is written to a temporary file and then moved over the real file, so an
                // interrupted write does not leave a partial cache file.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(temp, JSON.toJson(snapshot));
                try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING); }
                catch (AtomicMoveNotSupportedException ex) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception ex) {
                LogUtils.getLogger().debug("Save local message cache", ex);
            }
        });
        // The dirty flag is cleared only after the worker accepts the task; if the queue is full,
        // the flag stays set and the save is retried after one second.
        historyDirty = false;
        nextSave = System.currentTimeMillis() + 3_000L;
        } catch (RejectedExecutionException ignored) { nextSave = System.currentTimeMillis() + 1_000L; }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Saving first captures the current cache and file path before they are cleared. Bumping
        // the epoch then discards any load still in flight.
        if (historyDirty) saveHistory();
        cacheEpoch++;
        historyFile = null;
        historyDirty = false;
        // Pending callbacks are dropped without being called, and photo resources are released
        // before their paths are forgotten.
        pending.clear();
        history.clear();
        outgoing.clear();
        download = null;
        photos.values().forEach(GramClient::releaseLocal);
        photos.clear();
        retry.clear();
        revision = 0;
        unread = 0;
    }
}
