/*
 * Sends Gram requests tagged with increasing ids and matches each reply to a stored callback. It
 * also queues photo uploads as paced chunks, reassembles downloaded photos and decodes them into
 * textures, and tracks whether the link is online. Network handlers call receiveSignal, receive
 * and receivePhoto. The client tick probes the signal, sends chunks and times out requests, while
 * image() starts downloads as it draws. Decoding runs on one worker thread and hands results back
 * to the client thread, where a generation counter drops work that started before a reset.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;
import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramLink;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class GramClient {
    /**
     * One daemon thread with room for 12 queued tasks; beyond that, execute throws
     * RejectedExecutionException, which callers turn into a failure instead of blocking.
     */
    static final ThreadPoolExecutor IMAGE_WORKER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12),
            task -> {
                Thread thread = new Thread(task, "Gram-client-images");
                thread.setDaemon(true);
                return thread;
            });
    private static final Gson JSON = new Gson();
    private static final Map<Integer, Pending> pending = new HashMap<>();
    private static final Map<Integer, Download> downloads = new HashMap<>();
    /**
     * Access-ordered, so each get moves an entry to the end and trim evicts the least recently
     * used remote image first.
     */
    private static final LinkedHashMap<String, Image> images = new LinkedHashMap<>(32, .75F, true);
    /**
     * Images built from local JPEG bytes; trim never evicts them, so they stay until releaseLocal
     * or reset.
     */
    private static final Map<String, Image> localImages = new HashMap<>();
    private static final ArrayDeque<GramNetwork.GramUploadPayload> uploads = new ArrayDeque<>();
    /**
     * Replaceable sender; send failures are caught as RuntimeException and treated as a lost
     * connection.
     */
    static Consumer<ModNetwork.NetworkPayload> transport = ModNetwork::sendToServer;

    static List<GramModel.Account> accounts = List.of();
    static String active = "";
    static int unread;
    private static int nextRequest;
    /**
     * Raised by reset; decode and failed compare it with the value captured at their start and
     * drop stale results.
     */
    private static int generation;

    static GramLink link = GramLink.OFFLINE;
    static boolean signalKnown;
    private static long signalExpires, nextProbe, nextUpload;

    private GramClient() {
    }

    static GramModel.Account current() {
        return accounts.stream().filter(account -> account.id().equals(active)).findFirst().orElse(null);
    }

    /**
     * A signal counts only for 3.5 s, so unanswered probes read as offline even before tick
     * replaces the link.
     */
    static boolean online() {
        return signalKnown && link.online() && System.currentTimeMillis() < signalExpires;
    }

    /**
     * Probes take a fresh id but no pending entry. A failed send is handled like an offline
     * signal.
     */
    static void probe() {
        nextProbe = System.currentTimeMillis() + 1000L;
        try {
            transport.accept(new GramNetwork.GramRequestPayload(++nextRequest, "STATUS",
                    "", "", "", "", List.of(), 0, false));
        } catch (RuntimeException ex) {
            receiveSignal(new GramNetwork.GramSignalPayload(false, null));
        }
    }

    /**
     * wasOnline is read before the update so the screen can tell a change. When the link is down,
     * pending requests other than DISCARD fail, remote textures are released, and downloads and
     * queued chunks are dropped; local images are kept.
     */
    public static void receiveSignal(GramNetwork.GramSignalPayload payload) {
        boolean wasOnline = online();
        signalKnown = true;
        link = new GramLink(payload.online(), payload.tier());
        signalExpires = System.currentTimeMillis() + 3500L;
        if (!link.online()) {
            for (var entry : new ArrayList<>(pending.entrySet()))
                if (!entry.getValue().action.equals("DISCARD"))
                    complete(GramModel.Reply.error(entry.getKey(), entry.getValue().action,
                            GramLink.OFFLINE_MESSAGE));
            for (Image image : images.values())
                if (image.texture != null) Minecraft.getInstance().getTextureManager().release(image.texture);
            images.clear();
            downloads.clear();
            uploads.clear();
        }
        if (Minecraft.getInstance().screen instanceof GramScreen screen) screen.connectionChanged(wasOnline);
    }

    /**
     * An id is used up even when the request is refused. DISCARD is sent while offline, but other
     * actions fail at once, as does any request once 48 are pending. A send failure completes the
     * request before this returns, so the callback may already have run.
     */
    static int request(String action, String account, String target, String text,
                              String location, List<String> photos, long cursor, boolean flag,
                              Consumer<GramModel.Reply> callback) {
        int id = ++nextRequest;
        if (!action.equals("DISCARD") && !online()) {
            callback.accept(GramModel.Reply.error(id, action, GramLink.OFFLINE_MESSAGE));
            return id;
        }
        if (pending.size() >= 48) {
            callback.accept(GramModel.Reply.error(id, action, UiText.tr("Espera a que termine la operacion anterior.")));
            return id;
        }
        pending.put(id, new Pending(action, System.currentTimeMillis() + 120_000L, callback));
        try {
            transport.accept(new GramNetwork.GramRequestPayload(id, action, account, target, text,
                    location, photos, cursor, flag));
        } catch (RuntimeException ex) {
            complete(GramModel.Reply.error(id, action, UiText.tr("No hay conexion con el servidor.")));
        }
        return id;
    }

    /**
     * Only one upload may be queued at a time. For a photo 2.5 chunks long, offsets are 0, C and
     * 2C, and the last piece holds C/2 bytes. Nothing is sent here: tick sends the first chunk
     * once link latency has passed.
     */
    static void upload(byte[] photo, Consumer<GramModel.Reply> callback) {
        int id = ++nextRequest;
        if (!online()) {
            callback.accept(GramModel.Reply.error(id, "UPLOAD", GramLink.OFFLINE_MESSAGE));
            return;
        }
        if (photo.length > GramModel.MAX_IMAGE_BYTES || !uploads.isEmpty()) {
            callback.accept(GramModel.Reply.error(id, "UPLOAD", UiText.tr("Espera a que termine la foto anterior.")));
            return;
        }
        pending.put(id, new Pending("UPLOAD", System.currentTimeMillis() + 120_000L, callback));
        nextUpload = System.currentTimeMillis() + link.latencyMillis();
        UUID upload = UUID.randomUUID();
        for (int offset = 0; offset < photo.length; offset += GramModel.CHUNK_BYTES)
            uploads.add(new GramNetwork.GramUploadPayload(id, upload, offset, photo.length,
                    Arrays.copyOfRange(photo, offset, Math.min(photo.length, offset + GramModel.CHUNK_BYTES))));
    }

    /**
     * Replies with no pending id, such as ones arriving after a timeout, are ignored. On success,
     * session and account actions replace the account list and the active account, and unread is
     * taken only for the active account.
     */
    public static void receive(GramNetwork.GramReplyPayload payload) {
        GramModel.Reply reply = JSON.fromJson(payload.json(), GramModel.Reply.class);
        if (reply == null || !pending.containsKey(reply.request())) return;
        if (reply.error().isEmpty()) {
            if (List.of("SESSION", "CREATE", "SELECT", "AVATAR").contains(reply.action())) {
                accounts = List.copyOf(reply.accounts());
                active = reply.account();
            }
            if (reply.account().equals(active)) unread = reply.unread();
        }
        complete(reply);
    }

    /**
     * An error drops queued chunks and any partial download for the request. The handler is
     * missing when the entry was already removed.
     */
    private static void complete(GramModel.Reply reply) {
        Pending handler = pending.remove(reply.request());
        if (!reply.error().isEmpty()) {
            uploads.removeIf(payload -> payload.request() == reply.request());
            downloads.remove(reply.request());
        }
        if (handler != null) handler.callback.accept(reply);
    }

    /**
     * Chunks must come in order, each starting exactly at the next expected offset, no longer than
     * CHUNK_BYTES and inside a total of 4 to MAX_IMAGE_BYTES; any violation fails the request.
     */
    public static void receivePhoto(GramNetwork.GramPhotoPayload payload) {
        Download download = downloads.get(payload.request());
        if (download == null || !download.image.equals(payload.image())) return;
        if (payload.total() < 4 || payload.total() > GramModel.MAX_IMAGE_BYTES
                || payload.offset() != download.offset
                || payload.data().length > GramModel.CHUNK_BYTES
                || payload.offset() > payload.total() - payload.data().length) {
            complete(GramModel.Reply.error(payload.request(), "PHOTO", UiText.tr("Foto incompleta.")));
            return;
        }
        // The first chunk's total sizes the buffer; a later chunk announcing another total fails
        // the download.
        if (download.bytes == null) download.bytes = new byte[payload.total()];
        if (download.bytes.length != payload.total()) {
            complete(GramModel.Reply.error(payload.request(), "PHOTO", UiText.tr("Foto incompleta.")));
            return;
        }
        System.arraycopy(payload.data(), 0, download.bytes, download.offset, payload.data().length);
        download.offset += payload.data().length;
        // For total 10 with chunks of 6 and 4 bytes, offset goes 0, 6, 10, and only the second
        // chunk passes here.
        if (download.offset != download.bytes.length) return;
        // The pending entry is removed without calling the callback; success shows only as a
        // texture in image().
        downloads.remove(payload.request());
        pending.remove(payload.request());
        decode(download.image, download.bytes, false);
    }

    /**
     * The placeholder is stored first so decode captures it as the expected entry; the local_
     * prefix sends image() to localImages and rules out a download.
     */
    static String local(byte[] jpeg) {
        String key = "local_" + UUID.randomUUID();
        localImages.put(key, new Image());
        decode(key, jpeg, true);
        return key;
    }

    static void releaseLocal(String id) {
        Image image = localImages.remove(id);
        if (image != null && image.texture != null)
            Minecraft.getInstance().getTextureManager().release(image.texture);
    }

    /**
     * When the result arrives, the entry must still be the same object; after a reset, eviction or
     * replacement the pixels are closed and dropped. A remote image finished while offline gets no
     * texture.
     */
    private static void decode(String id, byte[] jpeg, boolean local) {
        int session = generation;
        Image expected = (local ? localImages : images).get(id);
        try {
            IMAGE_WORKER.execute(() -> {
            try {
                BufferedImage decoded = GramImages.decode(jpeg);
                NativeImage pixels = new NativeImage(GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE, false);
                for (int y = 0; y < GramModel.IMAGE_SIZE; y++)
                    for (int x = 0; x < GramModel.IMAGE_SIZE; x++) {
                        int rgb = decoded.getRGB(x, y);
                        // Forces full alpha and swaps red and blue into the native pixel layout.
                        pixels.setPixelRGBA(x, y, 0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >>> 16) & 0xFF));
                    }
                Minecraft.getInstance().execute(() -> {
                    Image image = (local ? localImages : images).get(id);
                    if (generation != session || image == null || image != expected) {
                        pixels.close();
                        return;
                    }
                    if (!local && !online()) {
                        image.loading = false;
                        pixels.close();
                        return;
                    }
                    image.texture = Minecraft.getInstance().getTextureManager()
                            .register("gram", new DynamicTexture(pixels));
                    image.loading = false;
                    trim();
                });
            } catch (Exception ex) {
                Minecraft.getInstance().execute(() -> failed(id, local, session));
            }
            });
        } catch (RejectedExecutionException ex) {
            failed(id, local, session);
        }
    }

    /**
     * Ignored after a reset; otherwise the entry stops loading and image() will not request it
     * again for 30 s.
     */
    private static void failed(String id, boolean local, int session) {
        if (generation != session) return;
        Image image = (local ? localImages : images).get(id);
        if (image != null) {
            image.loading = false;
            image.retryAt = System.currentTimeMillis() + 30_000L;
        }
    }

    /**
     * Draws a background, then a person icon for an empty id, nothing more for remote ids while
     * offline, the texture once decoded, or a loading label or icon. An unknown remote id gets a
     * placeholder, which may evict the least recently used image.
     */
    static void image(GuiGraphics graphics, String id, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFFEDEEF1);
        if (id == null || id.isEmpty()) {
            GramIcons.draw(graphics, GramIcons.Icon.PERSON, x + size / 2, y + size / 2, 0xFF969BA6, false);
            return;
        }
        boolean local = id.startsWith("local_");
        if (!local && !online()) return;
        Image image = (local ? localImages : images).get(id);
        if (image == null && !local) {
            image = new Image();
            images.put(id, image);
            trim();
        }
        if (image == null) return;
        if (image.texture != null) {
            graphics.flush();
            graphics.blit(image.texture, x, y, size, size, 0.0F, 0.0F, GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE);
        } else {
            if (size >= 64) {
                // One to three dots cycling every 450 ms; at 900 ms the index is 2, so three dots
                // show.
                String label = UiText.tr("Cargando") + ".".repeat(1 + (int) ((System.currentTimeMillis() / 450) % 3));
                Font font = Minecraft.getInstance().font;
                graphics.drawString(font, label, x + (size - font.width(label)) / 2, y + size / 2 - 4, 0xFF737985, false);
            } else {
                GramIcons.draw(graphics, GramIcons.Icon.IMAGE, x + size / 2, y + size / 2, 0xFFBCC0C9, false);
            }
            // At most three downloads run at once, and images in their retry delay are skipped.
            if (!local && !image.loading && downloads.size() < 3
                    && System.currentTimeMillis() >= image.retryAt) {
                image.loading = true;
                int session = generation;
                // The download is keyed by the id that the following request will take
                int requestId = nextRequest + 1;
                downloads.put(requestId, new Download(id));
                // Every reply for PHOTO reaches the callback only on error or timeout, so it
                // always means failure; a refused request never registered, so its download is
                // dropped here.
                request("PHOTO", "", id, "", "", List.of(), 0, false, ignored -> {
                    downloads.remove(requestId);
                    failed(id, false, session);
                });
            }
        }
    }

    /**
     * Keeps at most 24 remote images, releasing evicted textures; a decode in flight for an
     * evicted id is dropped by the identity check in decode.
     */
    private static void trim() {
        while (images.size() > 24) {
            String oldest = images.keySet().iterator().next();
            Image old = images.remove(oldest);
            if (old.texture != null) Minecraft.getInstance().getTextureManager().release(old.texture);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        long now = System.currentTimeMillis();
        if ((Minecraft.getInstance().screen instanceof GramScreen || Minecraft.getInstance().screen instanceof PhoneAppScreen || CameraSession.active()) && now >= nextProbe) probe();
        if (signalKnown && link.online() && now >= signalExpires) receiveSignal(new GramNetwork.GramSignalPayload(false, null));
        if (pending.isEmpty() && uploads.isEmpty()) return;
        if (!uploads.isEmpty() && online() && now >= nextUpload) {
            GramNetwork.GramUploadPayload chunk = uploads.removeFirst();
            nextUpload = now + link.chunkMillis();
            try {
                transport.accept(chunk);
            } catch (RuntimeException ex) {
                complete(GramModel.Reply.error(chunk.request(), "UPLOAD",
                        UiText.tr("Se ha perdido la conexion.")));
            }
        }
        for (var entry : new ArrayList<>(pending.entrySet()))
            if (entry.getValue().expires < now)
                complete(GramModel.Reply.error(entry.getKey(), entry.getValue().action,
                        UiText.tr("El servidor no ha respondido. Reintentalo.")));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Raising generation first makes in-flight decode results discard themselves; the camera
     * target is freed too.
     */
    static void reset() {
        generation++;
        for (Image image : images.values())
            if (image.texture != null) Minecraft.getInstance().getTextureManager().release(image.texture);
        for (Image image : localImages.values())
            if (image.texture != null) Minecraft.getInstance().getTextureManager().release(image.texture);
        images.clear();
        localImages.clear();
        downloads.clear();
        uploads.clear();
        pending.clear();
        accounts = List.of();
        active = "";
        unread = 0;
        link = GramLink.OFFLINE;
        signalKnown = false;
        signalExpires = nextProbe = nextUpload = 0;
        GramCamera.close();
    }

    /**
     * The action is kept so timeouts and offline failures can report the operation.
     */
    private record Pending(String action, long expires, Consumer<GramModel.Reply> callback) {
    }

    /**
     * texture stays null until decoded; loading blocks duplicate downloads; retryAt delays a retry
     * after failure.
     */
    private static final class Image {
        ResourceLocation texture;
        boolean loading;
        long retryAt;
    }

    /**
     * offset is the next expected byte; bytes is allocated on the first chunk.
     */
    private static final class Download {
        final String image;
        byte[] bytes;
        int offset;

        Download(String image) {
            this.image = image;
        }
    }
}
