/*
 * Drives the phone's Maps app through the test launcher: explored chunk colours drawn before any
 * sync, the merge of tiles at the sync, zooming, the place form, photos, label rotation, deletion,
 * and the no-internet answer to every request. The taps, typing and tooltip search used to reach
 * icons that draw no text are all simulated. coverage gives the player an antenna, a selected
 * network and a phone. shownColors reads back the pixels of the map tile textures in the last
 * frame as RGB values, so they can be compared with MapModel.COLORS.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.AntennaKind;
import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MapsNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.maps.MapModel;
import host.Launcher;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class MapsTest extends GameTest {
    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    @Test
    void exploredChunksShowAtOnceMergeEverySyncAndComeBackAsTilesForTheZoom() throws Exception {
        Launcher.server.overworld().setBiome(62, 62, "minecraft:desert");
        Launcher.server.overworld().setWater(63, 62, true);
        // "mangrove_swamp" holds the snow keyword "grove", and "crimson_forest" holds "forest".
        Launcher.server.overworld().setBiome(61, 62, "minecraft:mangrove_swamp");
        Launcher.server.overworld().setBiome(62, 61, "minecraft:crimson_forest");
        Launcher.move(player, 1000.5, 64, 1000.5);
        coverage();
        // The second player is only there so the test can check that the sync epoch is sent to
        // players other than the one using the map.
        var other = Launcher.join("Other");
        Path config = FMLPaths.CONFIGDIR.get().resolve("mobilenetworks-maps.properties");
        assertTrue(waitFor(() -> Files.exists(config)));
        // The maps config file is written on its own, and its sync interval reads 60 seconds.
        assertTrue(Files.readString(config).contains("sync-seconds=60"));
        openMaps();
        int desert = MapModel.COLORS[MapModel.color("minecraft:desert", false)];
        // Water is taken straight from index 1 of COLORS rather than looked up from a biome name.
        int water = MapModel.COLORS[1];
        int swamp = MapModel.COLORS[MapModel.color("minecraft:swamp", false)];
        int nether = MapModel.COLORS[MapModel.color("minecraft:nether_wastes", false)];
        // Mangrove swamp must draw the swamp colour and crimson forest the nether colour.
        assertTrue(waitFor(() -> shownColors().containsAll(Set.of(desert, water, swamp, nether))));
        assertFalse(shownColors().contains(MapModel.COLORS[MapModel.color("minecraft:snowy_plains", false)]));
        assertFalse(shownColors().contains(MapModel.COLORS[MapModel.color("minecraft:forest", false)]));
        // Warped forest also falls in the nether colour, not the forest colour.
        assertEquals(MapModel.color("minecraft:nether_wastes", false), MapModel.color("minecraft:warped_forest", false));
        Path tiles = Launcher.server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_maps/tiles");
        // Before the first sync the colours come only from the explored-chunk overlay, so no tile
        // folder exists on disk yet.
        assertFalse(Files.exists(tiles), "merged only at the sync");

        Set<ResourceLocation> before = tileTextures();
        // The first sync is a real minute away: bring it forward instead of waiting.
        Object service = field(MapsNetwork.class, "service").get(null);
        field(service.getClass(), "nextSync").setLong(service, 0L);
        // A positive epoch on the client shows the sync ran, and the other player must have
        // received an EpochPayload as well.
        assertTrue(waitFor(() -> MapClient.epoch > 0));
        assertTrue(other.sent.stream().anyMatch(p -> p instanceof MapsNetwork.EpochPayload));
        assertTrue(Files.isDirectory(tiles));
        // The overlay is dropped with the epoch, so the refetched tiles carry the merged terrain.
        assertTrue(waitFor(() -> tileTextures().stream().noneMatch(before::contains) && shownColors().contains(desert)));

        // Scrolling down by 3 at the map zooms out; the scale text must then read 1.0 km, and
        // images 65 by 65 must be drawn.
        mc().scroll(320, 193, -3);
        Launcher.tick();
        assertTrue(Launcher.screenText().contains("1.0 km"));
        assertTrue(waitFor(() -> shownColors().contains(desert)
                && mc().lastFrame().images().stream().anyMatch(i -> i.width() == 65 && i.height() == 65)));

        AtomicReference<MapModel.Reply> level = new AtomicReference<>(), far = new AtomicReference<>();
        // Zoom 7 and an x of 200000 both fall outside what TILE accepts, and each gets the invalid
        // map error.
        MapClient.request("TILE", 7, 0, 0, "", null, level::set);
        MapClient.request("TILE", 0, 200_000, 0, "", null, far::set);
        assertTrue(waitFor(() -> level.get() != null && far.get() != null));
        assertEquals("Mapa no valido.", level.get().error());
        assertEquals("Mapa no valido.", far.get().error());
    }

    @Test
    void placeCreatedFromTheFormIsListedOnTheMapAndOpensItsDetail() throws Exception {
        coverage();
        openMaps();
        tap(404, 314);
        clickText("Publish place");
        // The form shows the name prompt before any name is typed.
        assertTrue(Launcher.screenText().contains("Enter the name of the place."));
        typeAt(230, 80, "Plaza Mayor");
        tapText("Place");
        tapText("City");
        tapText("Ordinary city");
        tapText("Capital");
        tapIcon("Rotate 45 degrees");
        assertTrue(Launcher.screenText().contains("45 degrees"));
        typeAt(230, 275, "Centro");
        // Scrolling the form down brings the lower field into reach for the next typeAt.
        mc().scroll(320, 200, -5);
        Launcher.tick();
        typeAt(230, 285, "Fuente vieja");
        tapIcon("Add photo");
        takePhoto();
        clickText("Publish place");
        assertTrue(waitFor(() -> Launcher.screenText().contains("By Player")));
        assertTrue(Launcher.screenText().contains("Centro"));
        assertTrue(Launcher.screenText().contains("Fuente vieja"));
        // The saved place file must record the chosen kind, rank, rotation and the author's name.
        String saved = Files.readString(only(placesFolder()));
        for (String part : List.of("\"kind\":\"CITY\"", "\"rank\":\"CAPITAL\"", "\"rotation\":45", "\"author\":\"Player\""))
            assertTrue(saved.contains(part), saved);
        assertTrue(Files.isDirectory(placesFolder().resolveSibling("media")));

        tapIcon("Close place");
        // Closing the detail must hide "By Player" while the place name stays listed on the map.
        assertTrue(waitFor(() -> !Launcher.screenText().contains("By Player") && Launcher.screenText().contains("Plaza Mayor")));
        clickText("Plaza Mayor");
        assertTrue(waitFor(() -> Launcher.screenText().contains("By Player")));
    }

    @Test
    void photosAreAddedAndViewedAndOperatorsRotateAndDeletePlaces() throws Exception {
        coverage();
        openMaps();
        AtomicReference<MapModel.Reply> created = new AtomicReference<>();
        // The place is created with a direct CREATE request at 10, 10 in the overworld rather than
        // through the form.
        MapClient.request("CREATE", 0, 0, 0, "", new MapModel.Place("", "minecraft:overworld", 10, 10, "Kiosko",
                MapModel.Kind.PLACE, MapModel.Rank.CITY, 0, true, "", "", List.of(), "", "", 0L), created::set);
        assertTrue(waitFor(() -> created.get() != null));
        mc().scroll(320, 193, 1); // zooming in reloads the place list
        assertTrue(waitFor(() -> Launcher.screenText().contains("Kiosko")));
        clickText("Kiosko");
        assertTrue(waitFor(() -> Launcher.screenText().contains("By Player")));

        clickText("Add photo");
        takePhoto();
        // Both the JSON saved on disk and the texture on screen are checked, so a photo counts
        // only once it is stored and drawn.
        assertTrue(waitFor(() -> saved().photos().size() == 1 && photoShown() != null));
        ResourceLocation first = photoShown();
        clickText("Add photo");
        takePhoto();
        // The second photo must replace the first on screen; with two photos, Next photo wraps
        // back to the first.
        assertTrue(waitFor(() -> saved().photos().size() == 2 && photoShown() != null && !photoShown().equals(first)));
        tapIcon("Next photo");
        assertEquals(first, photoShown());

        tapIcon("Rotate label 45 degrees");
        // The wait also requires the screen to leave its busy state, so the next tap lands on an
        // idle screen.
        assertTrue(waitFor(() -> saved().rotation() == 45 && !((MapsScreen) mc().screen).busy));
        tapIcon("Remove from map");
        // The deletion confirm sits further down the detail, so the screen is scrolled before it
        // is clicked.
        mc().scroll(350, 200, -10);
        Launcher.tick();
        clickText("Confirm deletion");
        assertTrue(waitFor(() -> !Launcher.screenText().contains("Kiosko")));
        // After the deletion the places folder must hold no files at all.
        assertEquals(0, placesFolder().toFile().list().length);
    }

    @Test
    void withoutCoverageTheScreenAndEveryRequestAnswerNoInternet() throws Exception {
        // The phone is given but no network is selected, so the player has no coverage.
        Launcher.give(player, phone());
        mc().setScreen(new MapsScreen());
        Launcher.tick(3);
        assertTrue(Launcher.screenText().contains("No internet"));
        AtomicReference<MapModel.Reply> local = new AtomicReference<>();
        MapClient.request("VIEW", 0, 0, 0, "1.0", null, local::set);
        // The reply is asserted without waitFor, so the local no-internet answer must reach the
        // callback before request returns.
        assertEquals("No internet.", local.get().error());

        var other = Launcher.join("Other");
        Launcher.give(other, phone());
        List<String> actions = List.of("VIEW", "TILE", "CREATE", "DETAIL", "DELETE", "ROTATE", "ADD_PHOTO", "PHOTO");
        // Each action is sent as raw JSON from another player who carries a phone but has no
        // coverage. The UploadPayload below adds one more packet, so exactly one reply per packet
        // is expected, each with the Spanish no-internet text.
        for (String action : actions) {
            PacketDistributor.receiveFromClient(other, new MapsNetwork.RequestPayload(
                    "{\"request\":1,\"action\":\"" + action + "\",\"dimension\":\"minecraft:overworld\",\"target\":\"x\"}"));
        }
        PacketDistributor.receiveFromClient(other,
                new MapsNetwork.UploadPayload(2, UUID.randomUUID(), 0, 4, new byte[4]));
        Launcher.tick(2);
        List<String> replies = other.sent.stream().filter(p -> p instanceof MapsNetwork.ReplyPayload)
                .map(p -> ((MapsNetwork.ReplyPayload) p).json()).toList();
        assertEquals(actions.size() + 1, replies.size());
        for (String reply : replies) assertTrue(reply.contains("Sin internet. Conectate a una red con cobertura."), reply);
    }

    // Coverage: an antenna carrying a new network right above the player, the network selected, a phone carried.
    private void coverage() {
        var level = player.serverLevel();
        var data = MobileNetworkData.get(level);
        // The antenna stands six blocks above the player; orElseThrow fails the test if the
        // network cannot be added.
        String id = data.addNetwork(level, player.blockPosition().offset(0, 6, 0), AntennaKind.DIAMOND, "Net", player).orElseThrow();
        assertTrue(data.selectNetwork(player, id));
        Launcher.give(player, phone());
    }

    private void openMaps() throws Exception {
        Launcher.useItem(player);
        // The phone screen must open within 20 ticks, and one more tick lets it finish laying out
        // before Maps is clicked.
        assertTrue(Launcher.tickUntil(() -> mc().screen instanceof PhoneScreen, 20));
        Launcher.tick();
        clickText("Maps");
        assertTrue(waitFor(() -> mc().screen instanceof MapsScreen && !Launcher.screenText().contains("Loading...")));
    }

    private static void tap(int x, int y) {
        mc().click(x, y, 0);
        Launcher.tick();
    }

    private static void typeAt(int x, int y, String text) {
        tap(x, y);
        mc().type(text);
        Launcher.tick();
    }

    private static void tapText(String label) {
        GuiGraphics.Text text = mc().frameTexts().stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("No '" + label + "' on screen:\n" + Launcher.screenText()));
        // The offsets of 2 and 4 pixels put the click inside the text's bounds rather than on its
        // corner.
        tap(text.x() + 2, text.y() + 4);
    }

    // Icons draw no text: hover over the phone screen until the icon's tooltip shows, then click there.
    private static void tapIcon(String tooltip) {
        for (int y = 16; y < 340; y += 4) {
            for (int x = 214; x < 426; x += 4) {
                mc().moveMouse(x, y);
                mc().render();
                List<GuiGraphics.Text> texts = mc().frameTexts();
                if (!texts.isEmpty() && texts.getLast().text().equals(tooltip) && texts.getLast().x() == x + 12) {
                    tap(x, y);
                    return;
                }
            }
        }
        throw new AssertionError("No icon '" + tooltip + "' on screen:\n" + Launcher.screenText());
    }

    private static void takePhoto() throws InterruptedException {
        clickText("Take photo");
        Launcher.tick(2);
        // This is a click with button 1 at the centre of the camera view; the wait after it
        // requires the Maps screen to come back.
        mc().click(320, 180, 1);
        assertTrue(waitFor(() -> mc().screen instanceof MapsScreen));
        Launcher.tick();
    }

    private static Set<ResourceLocation> tileTextures() {
        Set<ResourceLocation> ids = new HashSet<>();
        for (GuiGraphics.Image image : mc().lastFrame().images())
            if (image.texture().getPath().startsWith("dynamic/maps_")) ids.add(image.texture());
        return ids;
    }

    private static Set<Integer> shownColors() {
        Set<Integer> colors = new HashSet<>();
        for (ResourceLocation id : tileTextures()) {
            var image = mc().getTextureManager().getTexture(id).getPixels();
            // Each tile texture is 64 by 64 pixels, so 4096 pixels are read, row by row from index
            // i.
            for (int i = 0; i < 4096; i++) {
                int abgr = image.getPixelRGBA(i % 64, i / 64);
                // getPixelRGBA packs pixels as ABGR, and this swaps red and blue and drops alpha:
                // 0xFF3366CC becomes 0xCC6633.
                colors.add((abgr & 0xFF) << 16 | abgr & 0xFF00 | abgr >> 16 & 0xFF);
            }
        }
        return colors;
    }

    private static ResourceLocation photoShown() {
        // The place photo is told apart from other images by its gram_ texture path and a drawn
        // width of 122.
        return mc().lastFrame().images().stream().filter(i -> i.texture().getPath().startsWith("dynamic/gram_")
                && i.width() == 122).map(GuiGraphics.Image::texture).findFirst().orElse(null);
    }

    private static Path placesFolder() {
        return Launcher.server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_maps/places");
    }

    private static Path only(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            // The first JSON file that Files.list yields is returned; the tests that call this
            // create a single place.
            return files.filter(f -> f.toString().endsWith(".json")).findFirst().orElseThrow();
        }
    }

    private static MapModel.Place saved() {
        try {
            // The file is parsed again on every call, so waitFor lambdas see each new save;
            // checked exceptions become AssertionError so it can run inside those lambdas.
            return new com.google.gson.Gson().fromJson(Files.readString(only(placesFolder())), MapModel.Place.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
