/*
 * Tests the Gram social app, the camera and the gallery by driving the phone screen with clicks,
 * typing and scrolling. Targets are found by drawn text (press) or by hovering each hit area until
 * the screen's tooltip matches the label (tap). Private screen fields are read through reflection.
 * galleryPhoto writes noisy photos into the photo library, gramAs gives coverage and signs up a
 * first account, and publish builds a two-photo post that later tests reuse. Further tests check
 * server-side photo storage, loss of coverage and the config screen's language choice.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.ClientConfig;
import com.pelbelor.mobilenetworks.GameTest;
import host.Launcher;

import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class GramTest extends GameTest {
    private static final BlockPos ANTENNA = new BlockPos(2, 64, 2);

    /** Opens the phone and taps a home tile. */
    private void openApp(String tile) {
        Launcher.useItem(player);
        assertTrue(Launcher.tickUntil(() -> Minecraft.getInstance().screen instanceof PhoneScreen, 20));
        Launcher.tick();
        // Callers wait for the app's own content, since tapping the tile does not wait for it.
        clickText(tile);
    }

    private static boolean shows(String text) {
        return Launcher.screenText().contains(text);
    }

    private static Field field(String name) throws Exception {
        Object screen = Minecraft.getInstance().screen;
        // On any Gram screen the field is looked up on GramScreen itself, because getDeclaredField
        // sees only fields declared by the class it is called on.
        Field field = (screen instanceof GramScreen ? GramScreen.class : screen.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Clicks the Gram text field held in the named field and types text into it. */
    private static void fill(String field, String text) throws Exception {
        AbstractWidget widget = (AbstractWidget) field(field).get(Minecraft.getInstance().screen);
        // Clicking just inside the right edge focuses the box. The typed text is then added to
        // what the box already holds.
        Minecraft.getInstance().click(widget.getX() + widget.getWidth() - 2, widget.getY() + 4, 0);
        Minecraft.getInstance().type(text);
        Launcher.tick();
    }

    /** Signs up a new Gram account from the sign-up page, without a profile photo. */
    private static void signUp(String name) throws Exception {
        fill("usernameBox", name);
        press("Continue");
        // "Skip" passes over the profile photo page.
        press("Skip");
    }

    /** Clicks the last drawn text that equals label (the topmost one). */
    private static void press(String label) {
        // Frame texts are walked in reverse, so if a label appears more than once, the last one
        // drawn is clicked.
        for (GuiGraphics.Text text : Minecraft.getInstance().frameTexts().reversed()) {
            if (text.text().equals(label)) {
                Minecraft.getInstance().click(text.x() + 2, text.y() + 4, 0);
                Launcher.tick();
                return;
            }
        }
        // The failure message includes the whole screen text to show what was there instead.
        throw new AssertionError("No '" + label + "' on screen:\n" + Launcher.screenText());
    }

    /** Clicks the hit area whose tooltip is label (icons have no drawn text), on Gram or a phone app screen. */
    private static void tap(String label) throws Exception {
        Object screen = Minecraft.getInstance().screen;
        // Gram keeps its hit areas in "hits", while phone app screens use "taps". Both keep the
        // hovered label in "tooltip".
        Class<?> type = screen instanceof GramScreen ? GramScreen.class : PhoneAppScreen.class;
        Field hits = type.getDeclaredField(screen instanceof GramScreen ? "hits" : "taps"), tooltip = type.getDeclaredField("tooltip");
        hits.setAccessible(true);
        tooltip.setAccessible(true);
        // The list is copied before the walk because each hover runs a tick during iteration.
        // Reversed order tries the areas added last first.
        for (Object hit : List.copyOf((List<?>) hits.get(screen)).reversed()) {
            double[] at = new double[2];
            for (int i = 0; i < 2; i++) {
                Method start = hit.getClass().getDeclaredMethod(i == 0 ? "x" : "y"), size = hit.getClass().getDeclaredMethod(i == 0 ? "w" : "h");
                start.setAccessible(true);
                size.setAccessible(true);
                // Each hit's centre is its start plus half its size. For example, x = 10 and w =
                // 20 give 20.0.
                at[i] = (int) start.invoke(hit) + (int) size.invoke(hit) / 2.0;
            }
            Minecraft.getInstance().moveMouse(at[0], at[1]);
            Launcher.tick();
            // The tooltip is read only after the hover tick has run. A click happens only where
            // the label matches.
            if (label.equals(tooltip.get(screen))) {
                Minecraft.getInstance().click(at[0], at[1], 0);
                Launcher.tick();
                return;
            }
        }
        throw new AssertionError("No '" + label + "' on screen:\n" + Launcher.screenText());
    }

    /** Saves a noisy 512x512 photo (several upload pieces) straight into the gallery folder. */
    private static void galleryPhoto() throws Exception {
        BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes every photo the same. Random pixels compress poorly, which keeps the
        // encoded file large.
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 512; x++) for (int y = 0; y < 512; y++) image.setRGB(x, y, random.nextInt());
        PhotoLibrary.files().save(GramImages.encode(image));
    }

    /** On the profile photo page, takes the one gallery photo. */
    private static void avatarFromGallery() throws Exception {
        press("Take photo");
        press("Choose from gallery");
        // "1 / 1" shows that the gallery has loaded its single photo.
        assertTrue(waitFor(() -> shows("1 / 1")));
        tap("View photo");
        tap("Choose photo");
    }

    /** Opens Gram with coverage and signs up the first account. */
    private void gramAs(String name) throws Exception {
        coverage(ANTENNA);
        Launcher.tick(2);
        openApp("Gram");
        assertTrue(waitFor(() -> shows("Continue")));
        signUp(name);
        // The test waits until the active account exists and carries the new name. An empty active
        // account counts as the name "".
        assertTrue(waitFor(() -> name.equals(GramClient.active.isEmpty() ? "" : GramClient.current().name())));
    }

    @Test
    void accountsSignUpSwitchAndAvatar() throws Exception {
        // An avatar that an account took over must not be handed back as a discarded upload.
        List<String> discarded = new java.util.ArrayList<>();
        var original = GramClient.transport;
        // The transport is wrapped so that every DISCARD target is recorded while requests still
        // pass on unchanged.
        GramClient.transport = payload -> {
            if (payload instanceof GramNetwork.GramRequestPayload request && request.action().equals("DISCARD")) discarded.add(request.target());
            original.accept(payload);
        };
        coverage(ANTENNA);
        Launcher.tick(2);
        openApp("Gram");
        assertTrue(waitFor(() -> shows("Continue")));
        // "al" is too short, so the username rule is shown. Typing "ice" then adds to the box's
        // text, which makes "alice".
        fill("usernameBox", "al");
        press("Continue");
        assertTrue(shows("Use 3 to 20 letters"));
        fill("usernameBox", "ice");
        press("Continue");
        galleryPhoto();
        avatarFromGallery();
        assertTrue(waitFor(() -> shows("Create account")));
        press("Create account");
        assertTrue(waitFor(() -> shows("The feed is empty")));
        assertTrue(waitFor(() -> !GramClient.current().avatar().isEmpty()));
        tap("Switch account");
        tap("Add account");
        signUp("alice");
        // A second "alice" is refused by name.
        assertTrue(waitFor(() -> shows("That username already exists.")));
        tap("Back");
        // Going back keeps the rejected name in the box, so the one typed character makes a new
        // name and a second account.
        signUp("2");
        assertTrue(waitFor(() -> GramClient.accounts.size() == 2));
        for (String name : List.of("bob", "carol", "dave")) {
            tap("Switch account");
            tap("Add account");
            signUp(name);
            assertTrue(waitFor(() -> GramClient.current() != null && name.equals(GramClient.current().name())));
        }
        assertEquals(5, GramClient.accounts.size());
        tap("Switch account");
        assertTrue(shows("Add account"));
        // With five accounts the switch page still shows the text "Add account", but it has no tap
        // area with that tooltip, so tap fails.
        assertThrows(AssertionError.class, () -> tap("Add account"));
        press("alice");
        assertTrue(waitFor(() -> GramClient.current().name().equals("alice")));

        tap("My profile");
        tap("Change profile photo");
        avatarFromGallery();
        assertTrue(waitFor(() -> shows("Save")));
        press("Save");
        assertTrue(waitFor(() -> !GramClient.current().avatar().isEmpty()));
        assertTrue(waitFor(() -> shows("My posts")));
        GramClient.transport = original;
        // Neither avatar kept by an account was discarded.
        assertEquals(List.of(), discarded);
    }

    /** Publishes a post with the caption from the editor: one photo from the camera, one from the gallery. */
    private void publish(String caption) throws Exception {
        tap("New post");
        press("Take photo");
        assertTrue(CameraSession.active());
        // A right-click at (100, 100) takes the photo. The wait ends once Gram is back and no
        // longer shows "Saving".
        Minecraft.getInstance().click(100, 100, 1);
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof GramScreen && !shows("Saving")));
        galleryPhoto();
        tap("Add photo");
        press("Choose from gallery");
        assertTrue(waitFor(() -> shows("1 / 1")));
        tap("View photo");
        // "Previous" steps from the first photo to "1 / 2", which selects the other photo.
        tap("Previous");
        assertTrue(shows("1 / 2"));
        tap("Choose photo");
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof GramScreen));
        fill("captionBox", caption);
        // Scrolling down brings the location box into view before it is filled.
        Minecraft.getInstance().scroll(320, 90, -10);
        Launcher.tick();
        fill("locationBox", "Spawn");
        press("Post");
    }

    @Test
    void publishTwoPhotosWithCaptionAndLocation() throws Exception {
        gramAs("alice");
        publish("Sunset");
        // "1/2" is the post's photo counter. "Description" disappearing shows that the editor has
        // closed.
        assertTrue(waitFor(() -> shows("Spawn") && shows("1/2") && !shows("Description")), Launcher.screenText());
        Minecraft.getInstance().scroll(320, 90, -10);
        Launcher.tick();
        assertTrue(shows("Sunset"), Launcher.screenText());
        tap("My profile");
        assertTrue(waitFor(() -> shows("Spawn") && shows("My posts")));
    }

    @Test
    void likesCommentsNoticesAndDeletingOwnPost() throws Exception {
        gramAs("alice");
        publish("Sunset");
        assertTrue(waitFor(() -> shows("Spawn") && !shows("Description")));
        tap("Switch account");
        tap("Add account");
        signUp("bob");
        assertTrue(waitFor(() -> shows("bob") && shows("Spawn")));
        tap("Like");
        Launcher.tick(3);
        tap("Comments");
        assertTrue(waitFor(() -> shows("No comments")));
        assertThrows(AssertionError.class, () -> tap("Send comment"));
        fill("commentBox", "Nice");
        tap("Send comment");
        assertTrue(waitFor(() -> shows("Nice") && !shows("Loading")));
        tap("Back");
        tap("Switch account");
        press("alice");
        // Bob's like gives alice one unread notice.
        assertTrue(waitFor(() -> GramClient.unread == 1));
        tap("Notifications");
        assertTrue(waitFor(() -> shows("bob liked your post.")), Launcher.screenText());
        tap("View post");
        assertTrue(waitFor(() -> shows("Spawn")));
        tap("Delete post");
        press("Delete");
        assertTrue(waitFor(() -> shows("The feed is empty")));
    }

    @Test
    void postPhotosAreDownloadedInPiecesAndShownAndNeedCoverage() throws Exception {
        gramAs("alice");
        publish("Sunset");
        assertTrue(waitFor(() -> shows("Spawn") && !shows("Description")));
        // The photo ids of the first post are read from the screen's private post list.
        List<String> photos = ((GramModel.Post) ((List<?>) field("posts").get(Minecraft.getInstance().screen)).getFirst()).photos();
        Path stored = Launcher.server.getWorldPath(LevelResource.ROOT).resolve("data/mobilenetworks_gram");
        // A drawn image wider than 150 pixels shows that a post photo was downloaded and
        // displayed.
        assertTrue(waitFor(() -> Minecraft.getInstance().lastFrame().images().stream().anyMatch(image -> image.width() > 150)));
        // A stored file named after one of the post's photo ids and larger than CHUNK_BYTES could
        // only have come in more than one piece.
        assertTrue(Files.walk(stored).anyMatch(file -> photos.contains(file.getFileName().toString().replace(".jpg", "")) && file.toFile().length() > GramModel.CHUNK_BYTES));

        // Moving far from the antenna removes coverage, and the app then shows its no-internet
        // page.
        Launcher.move(player, 5000, 64, 5000);
        assertTrue(waitFor(() -> shows("No internet")));
        assertTrue(shows("You need a network with"), Launcher.screenText());
        ServerPlayer other = Launcher.join("Other");
        Launcher.give(other, phone());
        // A player with a phone but no network asks for the feed directly. The server's reply
        // carries the no-internet text, here in Spanish.
        PacketDistributor.receiveFromClient(other, new GramNetwork.GramRequestPayload(1, "FEED", "", "", "", "", List.of(), 0, false));
        Launcher.tick();
        assertTrue(other.sent.stream().anyMatch(sent -> sent instanceof GramNetwork.GramReplyPayload reply
                && reply.json().contains("Sin internet. Conectate a una red con cobertura.")));
    }

    @Test
    void cameraTileTakesPhotoFromFramebufferSavesItAndOpensGallery() throws Exception {
        coverage(ANTENNA);
        Launcher.tick(2);
        openApp("Camera");
        assertTrue(CameraSession.active());
        // A right-click takes the photo. The camera then saves it and opens the gallery on it.
        Minecraft.getInstance().click(100, 100, 1);
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof GalleryScreen));
        assertEquals(1, PhotoLibrary.files().list().size());
        assertTrue(waitFor(() -> shows("1 / 1")));
    }

    @Test
    void galleryPagesViewDeleteWithConfirmationAndImport() throws Exception {
        // Ten photos fill two gallery pages.
        for (int i = 0; i < 10; i++) { galleryPhoto(); Thread.sleep(2); }
        coverage(ANTENNA);
        Launcher.tick(2);
        openApp("Gallery");
        assertTrue(waitFor(() -> shows("1 / 2")));
        tap("Next page");
        assertTrue(shows("2 / 2"));
        tap("View photo");
        // Opening from page 2 shows photo 10 of 10.
        assertTrue(shows("10 / 10"));
        tap("Delete photo");
        // Cancel keeps all ten photos. Confirming the delete leaves 9, which fit on one page.
        press("Cancel");
        assertEquals(10, PhotoLibrary.files().list().size());
        tap("Delete photo");
        press("Delete");
        assertTrue(waitFor(() -> shows("1 / 1")));
        assertEquals(9, PhotoLibrary.files().list().size());

        Path png = folder.resolve("face.png");
        // A small 40x30 PNG in the test folder is imported as the avatar by its path.
        javax.imageio.ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Minecraft.getInstance().setScreen(new PhoneScreen());
        Launcher.tick();
        clickText("Gram");
        assertTrue(waitFor(() -> shows("Continue")));
        fill("usernameBox", "alice");
        press("Continue");
        press("Take photo");
        assertTrue(shows("Image path (PNG / JPEG)"));
        fill("pathBox", png.toString());
        press("Import");
        assertTrue(waitFor(() -> shows("Create account")));
        press("Create account");
        assertTrue(waitFor(() -> GramClient.current() != null && !GramClient.current().avatar().isEmpty()));
    }

    @Test
    void configScreenSetsThePhoneLanguage() {
        IConfigScreenFactory factory = Launcher.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Minecraft.getInstance().setScreen(factory.createScreen(Launcher.container, null));
        Launcher.tick();
        // Spanish changes the phone's labels, so "Camera" shows as "Camara".
        press("Spanish");
        assertEquals(ClientConfig.Language.SPANISH, ClientConfig.LANGUAGE.get());
        Minecraft.getInstance().setScreen(new PhoneScreen());
        Launcher.tick();
        assertTrue(shows("Camara") && !shows("Camera"), Launcher.screenText());
        Minecraft.getInstance().setScreen(factory.createScreen(Launcher.container, null));
        Launcher.tick();
        press("English (UK)");
        Minecraft.getInstance().setScreen(new PhoneScreen());
        Launcher.tick();
        assertTrue(shows("Camera"));
        // With the game language set to es_es, "Automatic" follows it and the phone shows Spanish
        // labels again.
        Minecraft.getInstance().getLanguageManager().setSelected("es_es");
        Minecraft.getInstance().setScreen(factory.createScreen(Launcher.container, null));
        Launcher.tick();
        press("Automatic");
        Minecraft.getInstance().setScreen(new PhoneScreen());
        Launcher.tick();
        assertTrue(shows("Camara"));
    }
}
