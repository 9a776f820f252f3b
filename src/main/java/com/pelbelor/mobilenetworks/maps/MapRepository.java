package com.pelbelor.mobilenetworks.maps;

import com.google.gson.Gson;
import com.pelbelor.mobilenetworks.gram.GramImages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * File-backed Maps store. Places are JSON files in places/ and all of them are kept in memory.
 * Tiles are 4096 raw bytes in tiles/. Photos wait in staging/ until a place claims them into
 * media/. Only the single storage worker thread uses it.
 */
public final class MapRepository {
    private static final Gson JSON = new Gson();
    private static final int MAX_OWNED = 100;
    private static final int MAX_PHOTOS = 10;
    /**
     * Keeps a view reply well under the 64,000 characters of ReplyPayload.
     */
    private static final int MAX_LISTED = 64;

    private final Path root;
    private final Map<String, MapModel.Place> places = new LinkedHashMap<>();
    /**
     * Staged photo id to its owner.
     */
    private final Map<String, String> staged = new HashMap<>();
    /**
     * Grows with every stored change, places and merged terrain alike. It starts at 0 on each
     * start, like a client's epoch.
     */
    private long revision;

    /**
     * Any damaged place file aborts construction rather than loading a partial state.
     */
    public MapRepository(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root.resolve("places"));
        try (var stream = Files.list(root.resolve("places"))) {
            // Files are sorted so the load order, and with it the LinkedHashMap order, does not
            // depend on the directory listing.
            for (Path file : stream.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                MapModel.Place place = JSON.fromJson(Files.readString(file), MapModel.Place.class);
                // The file name must equal the id, because save writes back to places/<id>.json.
                if (place == null || !file.getFileName().toString().equals(place.id() + ".json") || place.name() == null
                        || place.dimension() == null || place.owner() == null || place.kind() == null
                        || place.rank() == null || place.photos() == null) {
                    throw new IOException("Lugar de Maps danado: " + file);
                }
                places.put(place.id(), place);
            }
        }
        // Staged photos live only in memory, so files left in staging by a previous run can no
        // longer be claimed.
        Path staging = root.resolve("staging");
        // The staging folder may not exist yet. writeBytes creates it on the first stage.
        if (Files.isDirectory(staging)) {
            try (var stream = Files.list(staging)) {
                for (Path file : stream.toList()) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    public long revision() {
        return revision;
    }

    /**
     * Places of the dimension inside the square of the given radius, without text or photos. Non
     * operators get only those visible at the zoom. Cities and larger features come first, so
     * their labels win overlaps on the screen, then the nearest.
     */
    public List<MapModel.Place> view(String dimension, int x, int z, int radius, double zoom, boolean operator) {
        // The long casts keep the distances from overflowing for coordinates near the int limits.
        return places.values().stream()
                .filter(p -> p.dimension().equals(dimension) && Math.abs((long) p.x() - x) <= radius
                        && Math.abs((long) p.z() - z) <= radius && (operator || p.visible(zoom)))
                .sorted(Comparator.comparingDouble(MapModel.Place::from)
                        .thenComparingLong(p -> Math.abs((long) p.x() - x) + Math.abs((long) p.z() - z)))
                .limit(MAX_LISTED).map(p -> shown(p, false)).toList();
    }

    public MapModel.Place create(String owner, String author, MapModel.Place draft) throws IOException {
        // The name is cleaned before the empty check, so a name of only spaces or control
        // characters is rejected.
        String name = text(draft.name(), 64, false);
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Escribe el nombre del lugar.");
        }
        // Coordinates must lie within 30,000,000 blocks of 0 on each axis.
        if (draft.kind() == null || draft.rank() == null || draft.photos() == null
                || Math.abs((long) draft.x()) > 30_000_000L || Math.abs((long) draft.z()) > 30_000_000L) {
            throw new IllegalArgumentException("Lugar no valido.");
        }
        // Up to 3 distinct photos, and only on places that can be opened.
        if (draft.photos().size() > (draft.selectable() ? 3 : 0)
                || new HashSet<>(draft.photos()).size() != draft.photos().size()) {
            throw new IllegalArgumentException("Foto no valida.");
        }
        // Every photo is checked before any is claimed, and the limit below is also checked first.
        // A rejected draft therefore moves no file.
        for (String id : draft.photos()) {
            requireStaged(owner, id);
        }
        if (places.values().stream().filter(p -> p.owner().equals(owner)).count() >= MAX_OWNED) {
            throw new IllegalArgumentException("Limite de 100 lugares por jugador.");
        }
        // The id is a new random UUID, and the rotation is snapped to a multiple of 45.
        MapModel.Place place = new MapModel.Place(UUID.randomUUID().toString(), draft.dimension(), draft.x(),
                draft.z(), name, draft.kind(), draft.rank(), MapModel.rotation(draft.rotation()), draft.selectable(),
                text(draft.shortDescription(), 80, false), text(draft.description(), 1500, true),
                List.copyOf(draft.photos()), owner, author, System.currentTimeMillis());
        for (String id : place.photos()) {
            claim(id);
        }
        save(place);
        // The caller gets the full place without its owner.
        return shown(place, true);
    }

    public MapModel.Place get(String id, boolean operator) {
        return shown(open(id, operator), true);
    }

    public void delete(String id, boolean operator) throws IOException {
        // requireOperator throws for non-operators and otherwise returns true. open then also
        // accepts places that cannot be selected.
        MapModel.Place place = open(id, requireOperator(operator));
        // The file goes first, then the memory entry. The photos of the place are deleted
        // afterwards.
        Files.deleteIfExists(root.resolve("places").resolve(id + ".json"));
        places.remove(id);
        revision++;
        for (String photo : place.photos()) {
            Files.deleteIfExists(media(photo));
        }
    }

    /**
     * Turns the label 45 degrees further, e.g. 315 becomes 0.
     */
    public MapModel.Place rotate(String id, boolean operator) throws IOException {
        MapModel.Place old = open(id, requireOperator(operator));
        // MapModel.rotation wraps 360 back to 0.
        MapModel.Place next = new MapModel.Place(old.id(), old.dimension(), old.x(), old.z(), old.name(), old.kind(),
                old.rank(), MapModel.rotation(old.rotation() + 45), old.selectable(), old.shortDescription(),
                old.description(), old.photos(), old.owner(), old.author(), old.created());
        save(next);
        return shown(next, true);
    }

    /**
     * Anyone may add a photo staged by themselves to a place that can be opened.
     */
    public MapModel.Place addPhoto(String id, String owner, String photo) throws IOException {
        // Only selectable places accept photos, operators included. The limit of 10 counts the
        // creator's photos too.
        MapModel.Place old = open(id, false);
        if (old.photos().size() >= MAX_PHOTOS) {
            throw new IllegalArgumentException("Este lugar ya tiene 10 fotos.");
        }
        requireStaged(owner, photo);
        List<String> photos = new ArrayList<>(old.photos());
        photos.add(photo);
        claim(photo);
        MapModel.Place next = new MapModel.Place(old.id(), old.dimension(), old.x(), old.z(), old.name(), old.kind(),
                old.rank(), old.rotation(), old.selectable(), old.shortDescription(), old.description(),
                List.copyOf(photos), old.owner(), old.author(), old.created());
        save(next);
        return shown(next, true);
    }

    public byte[] photo(String place, String photo, boolean operator) throws IOException {
        // Only photos listed on the place can be read, so a staged id or another place's photo is
        // refused.
        if (!open(place, operator).photos().contains(photo)) {
            throw new IllegalArgumentException("Foto no disponible.");
        }
        return Files.readAllBytes(media(photo));
    }

    public String stage(String owner, byte[] bytes) throws IOException {
        // Each owner may hold at most 4 unclaimed staged photos.
        if (staged.values().stream().filter(owner::equals).count() >= 4) {
            throw new IllegalArgumentException("Demasiadas fotos pendientes.");
        }
        String id = UUID.randomUUID().toString();
        // The bytes are validated before they are written. The staged entry is added only after
        // the write succeeds.
        writeBytes(root.resolve("staging").resolve(id + ".jpg"), GramImages.validate(bytes));
        staged.put(id, owner);
        return id;
    }

    public void forget(String owner) throws IOException {
        // The ids are collected into a list first, because removing from staged while streaming
        // its entries would throw ConcurrentModificationException.
        for (String id : staged.entrySet().stream().filter(e -> e.getValue().equals(owner))
                .map(Map.Entry::getKey).toList()) {
            Files.deleteIfExists(root.resolve("staging").resolve(id + ".jpg"));
            staged.remove(id);
        }
    }

    /**
     * Always 4096 bytes, row-major; zeros where nothing is explored.
     */
    public byte[] readTile(MapModel.TileKey key) throws IOException {
        Path file = tile(key);
        byte[] data = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        // A missing file, or one of any other length, reads as an unexplored tile.
        return data.length == 4096 ? data : new byte[4096];
    }

    /**
     * Folds the batch into fresh tiles as MapClient.explore folds it into its overlay, then lays
     * every non-zero pixel over the stored tile, as the client draws its overlay over server
     * tiles. Each touched tile is written once.
     */
    public void merge(List<MapModel.Exploration> batch) throws IOException {
        Map<MapModel.TileKey, byte[]> fresh = new LinkedHashMap<>();
        for (MapModel.Exploration sample : batch) {
            // Samples without a dimension or without exactly 16 colours are skipped.
            if (sample.dimension() != null && sample.colors() != null && sample.colors().length == 16) {
                MapModel.fold(sample, fresh);
            }
        }
        for (Map.Entry<MapModel.TileKey, byte[]> entry : fresh.entrySet()) {
            byte[] pixels = readTile(entry.getKey());
            for (int i = 0; i < 4096; i++) {
                // Zero means this batch did not sample the pixel, so the stored colour stays.
                if (entry.getValue()[i] != 0) {
                    pixels[i] = entry.getValue()[i];
                }
            }
            writeBytes(tile(entry.getKey()), pixels);
        }
        // An empty or fully skipped batch leaves the revision unchanged.
        if (!fresh.isEmpty()) {
            revision++;
        }
    }

    private MapModel.Place open(String id, boolean operator) {
        MapModel.Place place = places.get(id);
        // A place that cannot be selected is reported the same way as a missing one unless the
        // caller is an operator.
        if (place == null || !(place.selectable() || operator)) {
            throw new IllegalArgumentException("Lugar no disponible.");
        }
        return place;
    }

    private static boolean requireOperator(boolean operator) {
        if (!operator) {
            throw new IllegalArgumentException("Solo los operadores pueden hacer esto.");
        }
        return true;
    }

    private void requireStaged(String owner, String id) {
        // An id that is not staged maps to null and fails here, as does someone else's photo.
        if (!owner.equals(staged.get(id))) {
            throw new IllegalArgumentException("Foto no autorizada.");
        }
    }

    /**
     * The file moves into media before the place is written, as in MessageRepository.
     */
    private void claim(String id) throws IOException {
        Files.createDirectories(root.resolve("media"));
        // The staged file moves with REPLACE_EXISTING, so an existing media file of that id is
        // overwritten.
        Files.move(root.resolve("staging").resolve(id + ".jpg"), media(id), StandardCopyOption.REPLACE_EXISTING);
        staged.remove(id);
    }

    private void save(MapModel.Place place) throws IOException {
        // The file is written before memory is updated, so a failed write leaves the old place in
        // memory.
        writeBytes(root.resolve("places").resolve(place.id() + ".json"), JSON.toJson(place).getBytes(StandardCharsets.UTF_8));
        places.put(place.id(), place);
        revision++;
    }

    /**
     * The owner never leaves the server. A list entry (full false) drops the texts and photos too.
     */
    private static MapModel.Place shown(MapModel.Place p, boolean full) {
        return new MapModel.Place(p.id(), p.dimension(), p.x(), p.z(), p.name(), p.kind(), p.rank(), p.rotation(),
                p.selectable(), full ? p.shortDescription() : "", full ? p.description() : "",
                full ? p.photos() : List.of(), "", p.author(), p.created());
    }

    private Path media(String id) {
        return root.resolve("media").resolve(id + ".jpg");
    }

    /**
     * The dimension becomes a name-based UUID, so any dimension id gives a safe folder name.
     */
    private Path tile(MapModel.TileKey key) {
        // The layout is tiles/<uuid>/<level>/<x>_<z>.bin. Negative tiles give names like
        // "-1_0.bin".
        return root.resolve("tiles")
                .resolve(UUID.nameUUIDFromBytes(key.dimension().getBytes(StandardCharsets.UTF_8)).toString())
                .resolve(Integer.toString(key.level())).resolve(key.x() + "_" + key.z() + ".bin");
    }

    /**
     * Control characters are dropped (newline too, unless lines), then the text is trimmed; the
     * limit applies to the cleaned text. A missing text counts as empty.
     */
    private static String text(String value, int max, boolean lines) {
        // \p{Cntrl} also covers carriage return and tab, so both are removed even when lines are
        // kept.
        String clean = value == null ? "" : value.replaceAll(lines ? "[\\p{Cntrl}&&[^\\n]]" : "\\p{Cntrl}", "").trim();
        if (clean.length() > max) {
            throw new IllegalArgumentException("Texto demasiado largo.");
        }
        return clean;
    }

    /**
     * Writes to a sibling .tmp file and then renames it, atomically when supported.
     */
    private static void writeBytes(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same directory, so the rename stays on one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        try {
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // This fallback replaces the file without an atomic rename.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
