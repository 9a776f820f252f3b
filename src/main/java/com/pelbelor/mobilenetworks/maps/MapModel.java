package com.pelbelor.mobilenetworks.maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** JSON records and constants shared by the Maps server and client. */
public final class MapModel {
    /**
     * Tile palette as 0xRRGGBB. Index 0 is unexplored land, 1 water, 2 grass (the fallback for
     * unknown biomes), and 3 onwards follow BIOMES in order.
     */
    public static final int[] COLORS = {0xE4E1DA, 0x3F76E4, 0x8DB360, 0xF0B8CC, 0x9A86A6, 0xC46B3C, 0x8E8E8E,
            0xF3F6F9, 0xDED49E, 0x4C6B3C, 0x3A9B2C, 0xB5AA5A, 0x2F6238, 0x4E8B3A, 0x7B2F2A, 0xDCD8A2};
    /**
     * Keyword groups tried in ORDER against the biome path; the first group with a keyword in the id
     * picks colour index 3 + its position here. Specific groups are tried first, e.g. "stony_peaks"
     * is stone, not snow, and "mangrove_swamp" is swamp, not snow ("grove").
     */
    private static final String[][] BIOMES = {{"cherry"}, {"mushroom"}, {"badlands"}, {"stony", "gravelly"},
            {"snow", "ice", "frozen", "peaks", "grove"}, {"desert", "beach"}, {"swamp", "mangrove"},
            {"jungle", "bamboo"}, {"savanna"}, {"taiga", "dark_forest"}, {"forest"},
            {"nether", "crimson", "warped", "basalt", "soul"}, {"the_end", "end_"}};
    /** Swamp before snow, and nether ("crimson_forest") before forest. */
    private static final int[] ORDER = {0, 1, 2, 3, 6, 4, 5, 7, 8, 9, 11, 10, 12};

    /**
     * COLORS has 16 entries: indices 0 to 2, plus one per BIOMES group at 3 to 15.
     */
    private MapModel() {
    }

    public record Request(int request, String action, String dimension, int level, int x, int z, String target,
                          Place place) {
    }

    public record Reply(int request, String action, List<Place> places, Place place, boolean operator, long revision,
                        String media, String error) {
    }

    /**
     * owner is the creator's UUID and stays on the server; places sent to clients carry "".
     */
    public record Place(String id, String dimension, int x, int z, String name, Kind kind, Rank rank, int rotation,
                        boolean selectable, String shortDescription, String description, List<String> photos,
                        String owner, String author, long created) {
        /**
         * Cities show from their rank's zoom, other places from their kind's, e.g. a capital at any
         * zoom and a park only from zoom 1/2.
         */
        public boolean visible(double zoom) {
            // A lower threshold shows earlier. A capital's 0 passes at any zoom, and a region's
            // 1/32 passes from zoom 1/32.
            return zoom >= from();
        }

        double from() {
            // A city's kind zoom is 0, but its rank decides.
            return kind == Kind.CITY ? rank.zoom : kind.zoom;
        }
    }

    public enum Kind {
        /**
         * Labels, icon flags and colours are shown to players. The zoom is the lowest map zoom at
         * which the kind appears.
         */
        PLACE("Lugar", true, 0xFFD0473B, 0.5),
        CITY("Ciudad", true, 0xFF202124, 0),
        PARK("Parque", true, 0xFF2E8B3E, 0.5),
        REGION("Region", false, 0xFF6B5B45, 1 / 32D),
        WATER("Agua", false, 0xFF2F6FB5, 1 / 32D);

        public final String label;
        public final boolean icon;
        /** ARGB. */
        public final int color;
        final double zoom;

        Kind(String label, boolean icon, int color, double zoom) {
            this.label = label;
            this.icon = icon;
            this.color = color;
            this.zoom = zoom;
        }
    }

    public enum Rank {
        CITY("Ciudad normal", 1 / 8D),
        REGIONAL("Capital regional", 1 / 32D),
        CAPITAL("Capital", 0);

        public final String label;
        final double zoom;

        Rank(String label, double zoom) {
            this.label = label;
            this.zoom = zoom;
        }
    }

    /**
     * A 64x64 tile. At level L one pixel covers 4 << L blocks, so a tile covers 256 << L blocks.
     */
    public record TileKey(String dimension, int level, int x, int z) {
    }

    /** colors holds a chunk's 4x4 samples, row-major. */
    public record Exploration(String dimension, int chunkX, int chunkZ, byte[] colors) {
    }

    /** Never 0, which marks unexplored pixels. */
    public static byte color(String biomeId, boolean water) {
        if (water) {
            return 1;
        }
        // Only the path is matched, so a namespace such as "minecraft" never picks a group.
        String id = biomeId.substring(biomeId.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        // ORDER lists every BIOMES index exactly once. Only the order of testing changes, never
        // the colour a group maps to.
        for (int i : ORDER) {
            for (String keyword : BIOMES[i]) {
                if (id.contains(keyword)) {
                    // The colour follows the group's index in BIOMES, not its place in ORDER. For
                    // example, "mangrove_swamp" matches group 6 and gives 9.
                    return (byte) (3 + i);
                }
            }
        }
        // Grass, for biomes that match no keyword.
        return 2;
    }

    /** Snaps to a multiple of 45 in 0..315, e.g. 360 gives 0 and -45 gives 315. */
    public static int rotation(int degrees) {
        // floorDiv rounds toward minus infinity, so 44 gives 0 and -1 gives 315.
        return Math.floorMod(Math.floorDiv(degrees, 45) * 45, 360);
    }

    /**
     * Writes the 16 samples into every level 0..6 of tiles (new tiles start as zeros), with the
     * same arithmetic as MapClient.explore: each level halves the coordinates, and a later sample
     * overwrites an earlier one on the same pixel.
     */
    static void fold(Exploration sample, Map<TileKey, byte[]> tiles) {
        for (int level = 0; level <= 6; level++) {
            for (int i = 0; i < 16; i++) {
                // floorDiv keeps negative coordinates on the correct pixel. For example, chunk -1
                // sample 0 is pixel -4, which at level 2 becomes -1: tile -1, column 63.
                int x = Math.floorDiv(sample.chunkX() * 4 + i % 4, 1 << level);
                int z = Math.floorDiv(sample.chunkZ() * 4 + i / 4, 1 << level);
                TileKey key = new TileKey(sample.dimension(), level, Math.floorDiv(x, 64), Math.floorDiv(z, 64));
                // Row-major index: row z, column x.
                tiles.computeIfAbsent(key, k -> new byte[4096])[Math.floorMod(z, 64) * 64 + Math.floorMod(x, 64)]
                        = sample.colors()[i];
            }
        }
    }
}
