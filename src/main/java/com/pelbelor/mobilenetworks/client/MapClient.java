/*
 * Client side of the map feature. It sends JSON requests to the server, routes replies back to
 * callbacks by request id, and caches 64-by-64 map tiles, explored-pixel overlays and downloaded
 * photos in static state. Drawing a tile or photo triggers its request lazily, and incoming
 * packets fill the caches. Each tick sends queued upload chunks one at a time, times requests out
 * after 120 seconds, and fails all pending requests at once when the client goes offline. Logout
 * clears every cache and releases the textures it holds.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.platform.NativeImage;
import com.pelbelor.mobilenetworks.MapsNetwork;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.gram.GramModel;
import com.pelbelor.mobilenetworks.maps.MapModel;
import com.pelbelor.mobilenetworks.maps.MapModel.Place;
import com.pelbelor.mobilenetworks.maps.MapModel.Reply;
import com.pelbelor.mobilenetworks.maps.MapModel.Request;
import com.pelbelor.mobilenetworks.maps.MapModel.TileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class MapClient {
    private static final Gson JSON = new Gson();
    private static int serial;
    private static final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * Access-ordered (third constructor argument true), so iteration starts at the least recently
     * drawn tile; drawTile evicts from that end beyond 96 entries.
     */
    private static final LinkedHashMap<TileKey, Tile> tiles = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Explored-pixel overlays per tile, in insertion order. Non-zero bytes override the server
     * tile when a texture is built, and the oldest overlays are dropped beyond 512.
     */
    private static final LinkedHashMap<TileKey, byte[]> recent = new LinkedHashMap<>();
    private static final Map<Integer, Download> downloads = new HashMap<>();
    private static final LinkedHashMap<String, String> photos = new LinkedHashMap<>();
    private static final Set<String> photoLoading = new HashSet<>();
    private static final Map<String, Long> photoRetry = new HashMap<>();
    private static final ArrayDeque<MapsNetwork.UploadPayload> outgoing = new ArrayDeque<>();
    private static long nextChunk;
    static long epoch;

    private record Pending(long expires, String action, Consumer<Reply> callback) {
    }

    private static final class Tile {
        byte[] pixels = new byte[4096];
        ResourceLocation texture;
        long retry;
        boolean loading;
    }

    private static final class Download {
        final String key;
        int offset;
        byte[] bytes;

        Download(String key) {
            this.key = key;
        }
    }

    static String dimension() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? "minecraft:overworld" : level.dimension().location().toString();
    }

    /**
     * Assigns the next id and records a pending entry with a 120-second deadline. When offline,
     * every action except DISCARD gets an error reply through the callback at once, before this
     * method returns, and no packet is sent; the id is still returned.
     */
    static int request(String action, int level, int x, int z, String target, Place place, Consumer<Reply> callback) {
        int id = ++serial;
        if (!action.equals("DISCARD") && !GramClient.online()) {
            callback.accept(new Reply(id, action, List.of(), null, false, 0, "", UiText.tr("Sin internet.")));
            return id;
        }
        pending.put(id, new Pending(System.currentTimeMillis() + 120_000, action, callback));
        ModNetwork.sendToServer(new MapsNetwork.RequestPayload(JSON.toJson(new Request(id, action, dimension(), level, x, z, target, place))));
        return id;
    }

    public static void receive(MapsNetwork.ReplyPayload packet) {
        Reply r = JSON.fromJson(packet.json(), Reply.class);
        if (r == null) return;
        Pending p = pending.remove(r.request());
        if (p != null) p.callback.accept(r);
    }

    static void upload(byte[] bytes, Consumer<Reply> callback) {
        // Only one upload may be queued at a time. A refused upload gets an error reply with id 0
        // and takes no serial.
        if (!outgoing.isEmpty() || !GramClient.online()) {
            callback.accept(new Reply(0, "UPLOAD", List.of(), null, false, 0, "",
                    UiText.tr("Espera o comprueba la cobertura.")));
            return;
        }
        int id = ++serial;
        pending.put(id, new Pending(System.currentTimeMillis() + 120_000, "UPLOAD", callback));
        UUID transfer = UUID.randomUUID();
        // Each CHUNK_BYTES piece carries the request id, a shared transfer UUID, its offset and
        // the total length; 2.5 chunks' worth of bytes queues three payloads, the last half-sized.
        // An empty array queues nothing, so its callback fires only on a reply or a timeout.
        for (int i = 0; i < bytes.length; i += GramModel.CHUNK_BYTES) {
            outgoing.add(new MapsNetwork.UploadPayload(id, transfer, i, bytes.length,
                    Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + GramModel.CHUNK_BYTES))));
        }
        nextChunk = System.currentTimeMillis() + GramClient.link.latencyMillis();
    }

    public static void tile(MapsNetwork.TilePayload packet) {
        // The pending entry is removed here, so drawTile's callback does not run when pixels
        // arrive, and loading is cleared directly instead. Tiles evicted since the request are
        // ignored.
        Pending p = pending.remove(packet.request());
        if (p == null || packet.pixels().length != 4096) return;
        TileKey key = new TileKey(packet.dimension(), packet.level(), packet.x(), packet.z());
        Tile tile = tiles.get(key);
        if (tile == null) return;
        tile.pixels = packet.pixels();
        tile.loading = false;
        texture(key, tile);
    }

    private static void texture(TileKey key, Tile tile) {
        if (tile.texture != null) Minecraft.getInstance().getTextureManager().release(tile.texture);
        NativeImage image = new NativeImage(64, 64, false);
        byte[] overlay = recent.get(key);
        for (int i = 0; i < 4096; i++) {
            // Bytes are read as unsigned 0-255 and clamped to the palette size; an overlay byte of
            // 0 means no overlay for that pixel.
            int value = overlay != null && overlay[i] != 0 ? overlay[i] & 255 : tile.pixels[i] & 255;
            int rgb = MapModel.COLORS[Math.min(value, MapModel.COLORS.length - 1)];
            // Pixel i maps to column i % 64 and row i / 64, so i = 130 gives (2, 2). The palette
            // value's low and high bytes are swapped and full alpha is added, so 0x112233 is
            // written as 0xFF332211.
            image.setPixelRGBA(i % 64, i / 64,
                    0xFF000000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >>> 16) & 0xFF));
        }
        tile.texture = Minecraft.getInstance().getTextureManager().register("maps", new DynamicTexture(image));
    }

    static void drawTile(GuiGraphics g, TileKey key, int x, int y, int size) {
        Tile tile = tiles.computeIfAbsent(key, k -> new Tile());
        if (tile.texture == null) texture(key, tile);
        // Fetches only when not already loading, past retry, online and with fewer than 12
        // requests pending overall. The 60-second retry covers a reply that never comes; any error
        // reply, including tick's timeout or offline failure, shortens it to 5 seconds.
        if (!tile.loading && System.currentTimeMillis() >= tile.retry && pending.size() < 12 && GramClient.online()) {
            tile.loading = true;
            tile.retry = System.currentTimeMillis() + 60_000;
            request("TILE", key.level(), key.x(), key.z(), "", null, r -> {
                tile.loading = false;
                if (!r.error().isEmpty()) tile.retry = System.currentTimeMillis() + 5_000;
            });
        }
        g.flush();
        g.blit(tile.texture, x, y, size, size, 0.0F, 0.0F, 64, 64, 64, 64);
        // Eviction runs after the blit, and the tile just drawn is the most recently used, so it
        // is never the one removed.
        while (tiles.size() > 96) {
            Tile old = tiles.remove(tiles.keySet().iterator().next());
            if (old.texture != null) Minecraft.getInstance().getTextureManager().release(old.texture);
        }
    }

    public static void explore(MapsNetwork.ExplorePayload packet) {
        if (packet.colors().length != 16) return;
        // The packet holds a 4-by-4 block of colours. For each of 7 zoom levels the pixel is
        // floor-divided by 2^level and split into a tile and a position inside it. With x = 20 and
        // i = 5, the pixel is 81: on level 0 that is tile 1, column 17, and on level 2 it is tile
        // 0, column 20. floorMod sends -1 to tile -1, column 63.
        for (int level = 0; level <= 6; level++) {
            for (int i = 0; i < 16; i++) {
                int x = Math.floorDiv(packet.x() * 4 + i % 4, 1 << level);
                int z = Math.floorDiv(packet.z() * 4 + i / 4, 1 << level);
                TileKey key = new TileKey(packet.dimension(), level, Math.floorDiv(x, 64), Math.floorDiv(z, 64));
                byte[] pixels = recent.computeIfAbsent(key, k -> new byte[4096]);
                pixels[Math.floorMod(z, 64) * 64 + Math.floorMod(x, 64)] = packet.colors()[i];
                Tile tile = tiles.get(key);
                // Dropping the texture makes the next drawTile rebuild it with the new overlay
                // pixel.
                if (tile != null && tile.texture != null) {
                    Minecraft.getInstance().getTextureManager().release(tile.texture);
                    tile.texture = null;
                }
            }
        }
        while (recent.size() > 512) recent.remove(recent.keySet().iterator().next());
    }

    /**
     * Drops all overlays and clears retry and loading on every cached tile, so each is fetched
     * again on its next draw.
     */
    public static void epoch(MapsNetwork.EpochPayload packet) {
        epoch = packet.epoch();
        recent.clear();
        for (Tile tile : tiles.values()) {
            tile.retry = 0;
            tile.loading = false;
        }
    }

    static void image(GuiGraphics g, String place, String photo, int x, int y, int size) {
        String key = place + "/" + photo;
        String local = photos.get(key);
        if (local == null && !photoLoading.contains(key) && downloads.size() < 2 && GramClient.online()
                && System.currentTimeMillis() >= photoRetry.getOrDefault(key, 0L)) {
            photoLoading.add(key);
            // request will assign serial + 1, so the download is registered under that id before
            // any chunk can arrive.
            int id = serial + 1;
            downloads.put(id, new Download(key));
            // Runs only on a reply, a timeout or an offline failure, because completed or rejected
            // downloads remove the pending entry first.
            request("PHOTO", 0, 0, 0, key, null, r -> {
                downloads.remove(id);
                photoLoading.remove(key);
                photoRetry.put(key, System.currentTimeMillis() + 10_000);
            });
        }
        if (local != null) GramClient.image(g, local, x, y, size);
        else {
            g.fill(x, y, x + size, y + size, 0xFFEDEFF2);
            Font font = Minecraft.getInstance().font;
            String text = UiText.tr("Cargando...");
            g.drawString(font, text, x + (size - font.width(text)) / 2, y + size / 2, 0xFF777D85, false);
        }
    }

    public static void photo(MapsNetwork.PhotoPayload packet) {
        Download d = downloads.get(packet.request());
        if (d == null) return;
        // Chunks must arrive in order, with a total from 4 to MAX_IMAGE_BYTES and data that fits
        // the remaining space. Any other chunk cancels the download and delays a retry by 10
        // seconds.
        if (packet.total() < 4 || packet.total() > GramModel.MAX_IMAGE_BYTES || packet.offset() != d.offset
                || packet.data().length > packet.total() - d.offset) {
            downloads.remove(packet.request());
            photoLoading.remove(d.key);
            pending.remove(packet.request());
            photoRetry.put(d.key, System.currentTimeMillis() + 10_000);
            return;
        }
        if (d.bytes == null) d.bytes = new byte[packet.total()];
        if (d.bytes.length != packet.total()) return;
        System.arraycopy(packet.data(), 0, d.bytes, d.offset, packet.data().length);
        d.offset += packet.data().length;
        // With a total of 10000 in 4000-byte chunks, offsets 0, 4000 and 8000 are accepted, the
        // last chunk carrying 2000 bytes, and the download completes when offset reaches 10000.
        if (d.offset == d.bytes.length) {
            downloads.remove(packet.request());
            pending.remove(packet.request());
            photoLoading.remove(d.key);
            // Keeps at most 16 photos, releasing the oldest-inserted first.
            photos.put(d.key, GramClient.local(d.bytes));
            while (photos.size() > 16) GramClient.releaseLocal(photos.remove(photos.keySet().iterator().next()));
        }
    }

    static void refresh() {
        tiles.values().forEach(t -> t.retry = 0);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        long now = System.currentTimeMillis();
        photoRetry.entrySet().removeIf(entry -> now >= entry.getValue());
        if (!GramClient.online() && !pending.isEmpty()) {
            // Pending requests are copied and cleared before the callbacks run, so a callback that
            // issues a new request cannot disturb the loop.
            ArrayList<Map.Entry<Integer, Pending>> copy = new ArrayList<>(pending.entrySet());
            pending.clear();
            downloads.clear();
            outgoing.clear();
            photoLoading.clear();
            for (Map.Entry<Integer, Pending> entry : copy) {
                entry.getValue().callback.accept(new Reply(entry.getKey(), entry.getValue().action, List.of(), null, false, 0, "",
                        UiText.tr("Sin internet.")));
            }
        }
        // At most one upload chunk leaves per tick, and only once its scheduled time has passed.
        if (!outgoing.isEmpty() && now >= nextChunk && GramClient.online()) {
            ModNetwork.sendToServer(outgoing.removeFirst());
            nextChunk = now + GramClient.link.chunkMillis();
        }
        for (Map.Entry<Integer, Pending> entry : new ArrayList<>(pending.entrySet())) {
            if (now >= entry.getValue().expires) {
                pending.remove(entry.getKey());
                entry.getValue().callback.accept(new Reply(entry.getKey(), entry.getValue().action, List.of(), null, false, 0, "",
                        UiText.tr("El servidor no ha respondido.")));
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        pending.clear();
        downloads.clear();
        outgoing.clear();
        photoLoading.clear();
        photoRetry.clear();
        recent.clear();
        tiles.values().forEach(t -> {
            if (t.texture != null) Minecraft.getInstance().getTextureManager().release(t.texture);
        });
        tiles.clear();
        photos.values().forEach(GramClient::releaseLocal);
        photos.clear();
        epoch = 0;
    }
}
