/*
 * Checks MapRepository on a temporary folder in two scenarios. The first merges chunk explorations
 * of 16 colour samples into 64x64-byte tiles and reads them back at several levels, in another
 * dimension, after a second batch and after reopening the folder. The second creates, lists,
 * opens, rotates, adds photos to and deletes places. It checks the messages of refused calls, how
 * zoom and operator status filter views, and what survives a new repository on the same folder.
 */
package com.pelbelor.mobilenetworks.maps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.maps.MapModel.Exploration;
import com.pelbelor.mobilenetworks.maps.MapModel.Kind;
import com.pelbelor.mobilenetworks.maps.MapModel.Place;
import com.pelbelor.mobilenetworks.maps.MapModel.Rank;
import com.pelbelor.mobilenetworks.maps.MapModel.TileKey;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapRepositoryTest {
    private static final String OW = "minecraft:overworld";
    @TempDir
    Path folder;

    /**
     * Builds one chunk's samples counting up from first: samples(1) gives 1 to 16, so each pixel's
     * value shows which sample landed there.
     */
    private static byte[] samples(int first) {
        byte[] colors = new byte[16];
        for (int i = 0; i < 16; i++) colors[i] = (byte) (first + i);
        return colors;
    }

    /**
     * Builds an unsaved place with an empty id and blank trailing fields, and a padded short
     * description so the test can see that create trims it.
     */
    private static Place draft(String name, Kind kind, Rank rank, int x, boolean selectable, List<String> photos) {
        return new Place("", OW, x, 0, name, kind, rank, 0, selectable, " Short ", "Line 1\nLine 2", photos, "", "", 0L);
    }

    /**
     * A black 512x512 image encoded by GramImages, used wherever a valid photo is needed.
     */
    private static byte[] jpeg() throws Exception {
        return GramImages.encode(new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB));
    }

    @Test
    void explorationIsFoldedIntoEveryLevelAndLaidOverStoredTiles() throws Exception {
        MapRepository db = new MapRepository(folder);
        assertArrayEquals(new byte[4096], db.readTile(new TileKey(OW, 0, 0, 0)), "unexplored tiles are 4096 zeros");
        // Merges two chunks: 1,0 holding values 1 to 16, and -1,-1 holding 17 to 32.
        db.merge(List.of(new Exploration(OW, 1, 0, samples(1)), new Exploration(OW, -1, -1, samples(17))));
        assertEquals(1, db.revision());
        byte[] level0 = db.readTile(new TileKey(OW, 0, 0, 0));
        // Chunk 1 covers pixels 4..7 of rows 0..3 at level 0.
        assertEquals(1, level0[4]);
        // The samples fill the chunk's 4x4 block row by row: row 1, column 5 is sample 1*4+1,
        // which holds 6, and row 3, column 7 is the last sample, which holds 16.
        assertEquals(6, level0[64 + 5]);
        assertEquals(16, level0[3 * 64 + 7]);
        assertEquals(0, level0[3]);
        // Chunk -1,-1 lands in the last pixels of tile -1,-1; at level 2 one pixel covers a chunk.
        assertEquals(17, db.readTile(new TileKey(OW, 0, -1, -1))[60 * 64 + 60]);
        // At level 2, tile -1,-1 ends at chunk -1,-1, whose bottom-right sample is 32.
        assertEquals(32, db.readTile(new TileKey(OW, 2, -1, -1))[4095]);
        assertEquals(16, db.readTile(new TileKey(OW, 2, 0, 0))[1]);
        // At level 6, pixel 0 covers many chunks, most of them unexplored, yet it shows 16, so
        // unexplored zeros do not hide the explored chunk.
        assertEquals(16, db.readTile(new TileKey(OW, 6, 0, 0))[0]);
        assertArrayEquals(new byte[4096], db.readTile(new TileKey("minecraft:the_nether", 0, 0, 0)));

        // A later batch overwrites only its own pixels; bad samples are skipped without a revision.
        byte[] water = new byte[16];
        water[1] = 1;
        db.merge(List.of(new Exploration(OW, 1, 0, water)));
        // One batch holds a sample array of three bytes and the other a null dimension.
        db.merge(List.of(new Exploration(OW, 2, 0, new byte[3]), new Exploration(null, 2, 0, samples(1))));
        assertEquals(2, db.revision());
        // A fresh repository on the same folder must read what the merges wrote.
        level0 = new MapRepository(folder).readTile(new TileKey(OW, 0, 0, 0));
        // The water batch's zero samples leave old pixels alone: pixel 4 keeps 1 and pixel 6 keeps
        // 3, while pixel 5 takes the new 1 in place of 2.
        assertEquals(1, level0[4]);
        assertEquals(1, level0[5]);
        assertEquals(3, level0[6]);
        // Pixel 8 belongs to chunk 2,0, which came only in the refused batch.
        assertEquals(0, level0[8]);
    }

    @Test
    void placesAreCreatedViewedAndDeletedByTheRules() throws Exception {
        MapRepository db = new MapRepository(folder);
        assertEquals("Escribe el nombre del lugar.", assertThrows(IllegalArgumentException.class,
                () -> db.create("a", "Ann", draft("  ", Kind.PLACE, Rank.CITY, 0, true, List.of()))).getMessage());
        // Player a stages this photo, so player b may not use it.
        String photo = db.stage("a", jpeg());
        assertEquals("Foto no autorizada.", assertThrows(IllegalArgumentException.class,
                () -> db.create("b", "Bob", draft("Bar", Kind.PLACE, Rank.CITY, 0, true, List.of(photo)))).getMessage());
        // With the flag off, the photo is refused even for the player who staged it.
        assertEquals("Foto no valida.", assertThrows(IllegalArgumentException.class,
                () -> db.create("a", "Ann", draft("Bar", Kind.PLACE, Rank.CITY, 0, false, List.of(photo)))).getMessage());
        // Together with photo these are a's four staged photos; staging a fifth is refused.
        String[] four = {db.stage("a", jpeg()), db.stage("a", jpeg()), db.stage("a", jpeg())};
        assertEquals("Demasiadas fotos pendientes.", assertThrows(IllegalArgumentException.class,
                () -> db.stage("a", jpeg())).getMessage());
        // Four photos on one place are refused even though a staged every one of them.
        assertEquals("Foto no valida.", assertThrows(IllegalArgumentException.class, () -> db.create("a", "Ann",
                draft("Bar", Kind.PLACE, Rank.CITY, 0, true, List.of(photo, four[0], four[1], four[2])))).getMessage());
        // None of the refused calls above raised the revision.
        assertEquals(0, db.revision());

        Place bar = db.create("a", "Ann", draft(" Bar ", Kind.PLACE, Rank.CITY, 10, true, List.of(photo)));
        assertEquals("Bar", bar.name());
        assertEquals("Short", bar.shortDescription());
        assertEquals("Line 1\nLine 2", bar.description());
        assertEquals("", bar.owner());
        assertEquals("Ann", bar.author());
        // Only photos attached to the place can be read through it; four[0] is staged but not
        // attached.
        assertTrue(db.photo(bar.id(), photo, false).length > 0);
        assertThrows(IllegalArgumentException.class, () -> db.photo(bar.id(), four[0], false));
        // A closed capital at x 300, and an open place at x 5000, far outside the views that use
        // 512.
        Place capital = db.create("a", "Ann", draft("Rome", Kind.CITY, Rank.CAPITAL, 300, false, List.of()));
        db.create("a", "Ann", draft("Far", Kind.PLACE, Rank.CITY, 5000, true, List.of()));

        // Capitals show at any zoom and come first; places from zoom 1/2; list entries carry no texts.
        assertEquals(List.of("Rome"), db.view(OW, 0, 0, 512, 0.25, false).stream().map(Place::name).toList());
        List<Place> near = db.view(OW, 0, 0, 512, 1, false);
        assertEquals(List.of("Rome", "Bar"), near.stream().map(Place::name).toList());
        assertEquals("", near.get(1).description());
        assertEquals(List.of(), near.get(1).photos());
        // With operator status, Bar also appears at zoom 0.25; Far stays out because of its
        // distance.
        assertEquals(2, db.view(OW, 0, 0, 512, 0.25, true).size(), "operators see every place");
        assertEquals(List.of(), db.view("minecraft:the_end", 0, 0, 512, 1, true));

        // Closed places open only for operators; rotate and delete are for operators only.
        assertEquals("Lugar no disponible.", assertThrows(IllegalArgumentException.class,
                () -> db.get(capital.id(), false)).getMessage());
        assertEquals("Rome", db.get(capital.id(), true).name());
        assertEquals("Solo los operadores pueden hacer esto.", assertThrows(IllegalArgumentException.class,
                () -> db.rotate(bar.id(), false)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> db.delete(bar.id(), false));
        // Seven turns reach 315, so each rotation adds 45 and the eighth wraps to 0.
        for (int i = 0; i < 7; i++) db.rotate(bar.id(), true);
        assertEquals(315, db.get(bar.id(), false).rotation());
        assertEquals(0, db.rotate(bar.id(), true).rotation());

        // Anyone may add a photo they staged; the places survive a restart, staged photos do not.
        Place more = db.addPhoto(bar.id(), "b", db.stage("b", jpeg()));
        assertEquals(2, more.photos().size());
        String left = db.stage("b", jpeg());
        MapRepository reopened = new MapRepository(folder);
        assertEquals(more.photos(), reopened.get(bar.id(), false).photos());
        // The photo b staged before the restart is not known to the reopened repository.
        assertThrows(IllegalArgumentException.class, () -> reopened.addPhoto(bar.id(), "b", left));
        reopened.delete(bar.id(), true);
        assertThrows(IllegalArgumentException.class, () -> reopened.get(bar.id(), true));
        // The deleted Bar is gone; with a range of 65536, Far now shows, listed after the capital.
        assertEquals(List.of("Rome", "Far"), new MapRepository(folder).view(OW, 0, 0, 65536, 1, true).stream()
                .map(Place::name).toList());
    }
}
