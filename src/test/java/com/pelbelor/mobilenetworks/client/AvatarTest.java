/*
 * Tests profile pictures for SMS profiles. One test calls AvatarImages.crop on a half-red,
 * half-blue image and checks the JPEG's size and colour. The other runs a local HTTP server and
 * walks a Server block's Send SMS screens through importing, cropping and saving a picture from a
 * file path and from a URL. choose opens the picker, crop zooms and accepts, and waitFor covers
 * the work done off the game thread, mostly by polling each screen's busy flag.
 */
package com.pelbelor.mobilenetworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbelor.mobilenetworks.GameTest;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.photos.AvatarImages;
import com.sun.net.httpserver.HttpServer;
import host.Launcher;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class AvatarTest extends GameTest {
    @Test
    void cropCutsTheClampedSquareIntoA512JpegWithin128KiB() throws Exception {
        BufferedImage source = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
        // Left half (x < 400) is red and right half blue, so the crop's colour shows which side
        // was taken.
        for (int x = 0; x < 800; x++) for (int y = 0; y < 400; y++) source.setRGB(x, y, x < 400 ? 0xFF0000 : 0x0000FF);
        // A centre at either edge is clamped, so the square is the left or the right half.
        for (double centre : new double[]{0, 1}) {
            byte[] jpeg = AvatarImages.crop(source, centre, .5, 1);
            // 131 072 bytes is 128 KiB.
            assertTrue(jpeg.length <= 131_072);
            BufferedImage square = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(512, square.getWidth());
            assertEquals(512, square.getHeight());
            Color middle = new Color(square.getRGB(256, 256));
            // Wide thresholds allow for JPEG colour drift around pure red or blue.
            assertTrue(centre == 0 ? middle.getRed() > 200 && middle.getBlue() < 60 : middle.getBlue() > 200 && middle.getRed() < 60, middle.toString());
        }
    }

    @Test
    void anOperatorChoosesAPictureByPathAndUrlAndTheProfileShowsIt() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back below.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = png(0x00AA00);
        web.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/face.png");
            // Only /face.png is served; anything else gets 404, and -1 sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        web.start();
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            Path file = folder.resolve("face.png");
            // The local file is red and the served one green, so the two sources differ.
            java.nio.file.Files.write(file, png(0xAA0000));
            serverBlock();
            clickText("Send SMS");
            // Waits for the app to finish loading before tapping again.
            assertTrue(waitFor(() -> !((PhoneAppScreen) Minecraft.getInstance().screen).busy));
            clickText("Send SMS");
            clickText("Create profile");
            choose(folder.resolve("missing.png").toString());
            assertTrue(waitFor(() -> shows("Use a local PNG or JPEG")), Launcher.screenText());
            replace(base + "/missing.png");
            clickText("Import image");
            // The 404 from the server is shown to the user.
            assertTrue(waitFor(() -> shows("The image is not available (HTTP") && shows("404")), Launcher.screenText());
            replace(file.toString());
            clickText("Import image");
            crop();
            choose(base + "/face.png");
            // A second pick, from the URL, replaces the picture from the file.
            crop();
            // After cropping, the first field is the profile name.
            replace("Carrier");
            clickText("Save profile");
            assertTrue(waitFor(() -> shows("To whom")), Launcher.screenText());
            // Closing returns to the app, which then reloads, so busy is awaited again.
            Minecraft.getInstance().screen.onClose();
            assertTrue(waitFor(() -> !((PhoneAppScreen) Minecraft.getInstance().screen).busy));
            clickText("Send SMS");
            // A drawn image in the last frame shows the profile row loaded its picture.
            assertTrue(waitFor(() -> shows("Carrier") && !Minecraft.getInstance().lastFrame().images().isEmpty()), "the profile row draws its downloaded picture");
        } finally {
            // stop(0) shuts the server down without delay, even if an assertion failed.
            web.stop(0);
        }
    }

    /** Taps the round picture of the profile form and imports from the given path or URL. */
    private static void choose(String source) {
        MessagesScreen screen = (MessagesScreen) Minecraft.getInstance().screen;
        assertTrue(waitFor(() -> !screen.busy));
        // Centre x of the form, 36 px below its top, is where the round picture is drawn.
        Minecraft.getInstance().click(screen.sx() + screen.sw() / 2, screen.top() + 36, 0);
        Launcher.tick();
        assertTrue(Minecraft.getInstance().screen instanceof AvatarPickerScreen);
        replace(source);
        clickText("Import image");
    }

    /** Zooms the crop in one step, uses it and waits until the form shows the picture and the upload is done. */
    private static void crop() {
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof AvatarCropScreen screen && !screen.busy), Launcher.screenText());
        // One scroll notch at (320, 120) zooms one step, shown as 1.3x.
        Minecraft.getInstance().scroll(320, 120, 1);
        Launcher.tick();
        assertTrue(shows("1.3x"), Launcher.screenText());
        clickText("Use photo");
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof MessagesScreen screen && !screen.busy
                && screen.error.isEmpty() && !Minecraft.getInstance().lastFrame().images().isEmpty()), Launcher.screenText());
    }

    private void serverBlock() {
        BlockPos pos = new BlockPos(2, 64, 0);
        Launcher.give(player, new ItemStack(MobileNetworks.SERVER_ITEM.get()));
        assertTrue(Launcher.place(player, pos));
        Launcher.useOn(player, pos);
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof ServerPasswordScreen));
        for (int i = 0; i < 2; i++) {
            // The first field is the password and the second its confirmation, both set to
            // "secret".
            EditBox box = (EditBox) Minecraft.getInstance().screen.children().stream().filter(c -> c instanceof EditBox).toList().get(i);
            Minecraft.getInstance().click(box.getX() + 2, box.getY() + 4, 0);
            Minecraft.getInstance().type("secret");
        }
        clickText("Create");
        assertTrue(waitFor(() -> Minecraft.getInstance().screen instanceof ServerAdminScreen));
    }

    /** Replaces the text of the screen's first field. */
    private static void replace(String text) {
        EditBox box = (EditBox) Minecraft.getInstance().screen.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        Minecraft.getInstance().click(box.getX() + 2, box.getY() + 4, 0);
        Minecraft.getInstance().key(GLFW.GLFW_KEY_END);
        while (!box.getValue().isEmpty()) Minecraft.getInstance().key(GLFW.GLFW_KEY_BACKSPACE);
        Minecraft.getInstance().type(text);
        Launcher.tick();
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // A uniform 600 by 400 image in the given colour.
        for (int x = 0; x < 600; x++) for (int y = 0; y < 400; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean shows(String text) {
        return Launcher.screenText().contains(text);
    }
}
