/*
 * Copies a centered square of the rendered world into a small offscreen target while a camera is
 * on, draws that target into GUI rectangles, and turns it into JPEG bytes on request. The GUI
 * pre-render event drives completedScene, which throttles and then calls copy. draw and capture
 * read the same preview target and only act once a copy has set ready. close frees the target and
 * clears ready, so the next copy recreates it.
 */
package com.pelbelor.mobilenetworks.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.pelbelor.mobilenetworks.gram.GramImages;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.awt.image.BufferedImage;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
final class GramCamera {
    /**
     * Created on the first copy at IMAGE_SIZE square and destroyed by close.
     */
    private static TextureTarget preview;
    private static long lastFrame;
    /**
     * Set only after a blit into preview finishes; until then draw shows a plain fill and capture
     * reports an error.
     */
    private static boolean ready;

    private GramCamera() {
    }

    @SubscribeEvent
    public static void scene(RenderGuiEvent.Pre event) {
        completedScene(event.getGuiGraphics());
    }

    /**
     * Zoom comes from an active camera session first, then from an open GramScreen with its camera
     * on; with neither, nothing is copied. Copies are at least 33 ms apart, so about 30 per second
     * at most. flush pushes batched GUI draws before the main target is read.
     */
    static void completedScene(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        double zoom;
        if (CameraSession.active()) zoom = CameraSession.zoom();
        else if (mc.screen instanceof GramScreen screen && screen.cameraActive()) zoom = screen.cameraZoom();
        else return;
        long now = System.nanoTime();
        if (now - lastFrame < 33_000_000L) return;
        lastFrame = now;
        graphics.flush();
        copy(mc.getMainRenderTarget(), zoom);
    }

    static void copy(RenderTarget scene, double zoom) {
        // Bindings, viewport and scissor state are saved here and restored in finally, so the
        // game's render state is unchanged even if the blit throws.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            if (preview == null) preview = new TextureTarget(GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE, false, Minecraft.ON_OSX);
            // The side is the shorter scene side divided by zoom clamped to 1..4, and never below
            // 1. For 1920x1080 at zoom 2, side is 540 and the corner is (690, 270); zoom 8 acts
            // like 4.
            int side = Math.max(1, (int) (Math.min(scene.width, scene.height) / Math.clamp(zoom, 1.0, 4.0)));
            int x = (scene.width - side) / 2, y = (scene.height - side) / 2;
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scene.frameBufferId);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, preview.frameBufferId);
            // The scissor test also clips framebuffer blits, so it is disabled to write the whole
            // preview.
            RenderSystem.disableScissor();
            GL30.glBlitFramebuffer(x, y, x + side, y + side, 0, 0, preview.width, preview.height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
            ready = true;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) GlStateManager._enableScissorTest();
        }
    }

    /**
     * The GUI rectangle is transformed by the current pose and scaled to window pixels. It is
     * flipped vertically because framebuffer rows start at the bottom while GUI y grows downward.
     * The preview is then blitted into the currently bound draw framebuffer.
     */
    static void draw(GuiGraphics graphics, int x, int y, int size) {
        if (!ready) {
            graphics.fill(x, y, x + size, y + size, 0xFF191B20);
            return;
        }
        graphics.flush();
        Window window = Minecraft.getInstance().getWindow();
        double scale = window.getGuiScale();
        var top = graphics.pose().last().pose().transformPosition(new Vector3f(x, y, 0));
        var bottom = graphics.pose().last().pose().transformPosition(new Vector3f(x + size, y + size, 0));
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, preview.frameBufferId);
            GL30.glBlitFramebuffer(0, 0, preview.width, preview.height, (int) Math.round(top.x * scale), window.getHeight() - (int) Math.round(bottom.y * scale), (int) Math.round(bottom.x * scale), window.getHeight() - (int) Math.round(top.y * scale), GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        } finally { GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read); }
    }

    /**
     * Pixels are read on the calling thread, while conversion and encoding run on the single image
     * worker, and the result or error is posted back to the client thread. When the worker queue
     * is full, the image is closed here, since no task will close it.
     */
    static void capture(Consumer<byte[]> result, Consumer<String> error) {
        if (!ready) { error.accept(UiText.tr("La camara aun no esta lista.")); return; }
        NativeImage pixels = Screenshot.takeScreenshot(preview);
        try {
            GramClient.IMAGE_WORKER.execute(() -> {
                try (NativeImage image = pixels) {
                    BufferedImage bitmap = new BufferedImage(GramModel.IMAGE_SIZE, GramModel.IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < bitmap.getHeight(); y++)
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            // Swap red and blue between the native pixel layout and RGB
                            int rgba = pixels.getPixelRGBA(x, y);
                            bitmap.setRGB(x, y, ((rgba & 0xFF) << 16) | (rgba & 0xFF00) | ((rgba >>> 16) & 0xFF));
                        }
                    byte[] jpeg = GramImages.encode(bitmap);
                    Minecraft.getInstance().execute(() -> result.accept(jpeg));
                } catch (Exception ex) {
                    Minecraft.getInstance().execute(() -> error.accept(UiText.tr("No se ha podido tomar la foto.")));
                }
            });
        } catch (RejectedExecutionException ex) {
            pixels.close();
            error.accept(UiText.tr("Espera a que termine la foto anterior."));
        }
    }

    /**
     * The main target is rebound for writing, so later drawing does not target the freed
     * framebuffer.
     */
    static void close() {
        ready = false;
        lastFrame = 0;
        if (preview != null) {
            preview.destroyBuffers();
            preview = null;
        }
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
    }
}
