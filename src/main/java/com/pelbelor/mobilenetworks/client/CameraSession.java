/*
 * Runs a client-side photo mode for the phone. start hides the current screen and grabs the mouse,
 * a right-click captures through GramCamera, and PhotoLibrary saves the bytes before the
 * remembered parent screen returns and the callback receives them. All state is static, so only
 * one session exists at a time. While active, the event handlers swallow mouse, scroll and
 * interaction input and draw the viewfinder over the HUD; they end the session on logout, death, a
 * missing phone or any newly opened screen. A generation counter, bumped by start and clear, lets
 * late camera or save results from an ended session be dropped.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworks;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
final class CameraSession {
    private static Screen parent;
    private static Consumer<byte[]> result;
    private static boolean active;
    private static boolean busy;
    private static double zoom = 1.0;
    /**
     * Bumped by both start and clear; async callbacks compare it with the value they captured when
     * the capture began.
     */
    private static int generation;
    /**
     * Empty means no message is drawn; set by capture or save failures and reset by start.
     */
    private static String error = "";

    static boolean active() {
        return active;
    }

    static double zoom() {
        return zoom;
    }

    /**
     * Resetting busy and zoom and bumping generation here means a restarted session never inherits
     * a pending capture from the previous one.
     */
    static void start(Screen back, Consumer<byte[]> callback) {
        parent = back;
        result = callback;
        active = true;
        busy = false;
        zoom = 1.0;
        error = "";
        generation++;
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().mouseHandler.grabMouse();
    }

    static void capture() {
        // Only one capture may run at a time; busy stays set until the save succeeds, which ends
        // the session, or until either step reports an error.
        if (!active || busy) return;
        busy = true;
        // Results belonging to a session that was cleared or restarted meanwhile are ignored.
        int token = generation;
        GramCamera.capture(bytes -> {
            if (!active || token != generation) return;
            PhotoLibrary.work(() -> PhotoLibrary.files().save(bytes),
                    photo -> {
                        if (!active || token != generation) return;
                        // parent and result are copied first because clear nulls them; clear runs
                        // before setScreen so the Opening handler finds no active session. The
                        // callback gets the captured bytes, not the saved photo.
                        Screen back = parent;
                        Consumer<byte[]> callback = result;
                        clear();
                        Minecraft.getInstance().setScreen(back);
                        callback.accept(bytes);
                    },
                    message -> {
                        // No active check is needed here: clear also bumps generation, so a
                        // failure arriving after the session ended fails the token test.
                        if (token == generation) {
                            busy = false;
                            error = message;
                        }
                    });
        }, message -> {
            if (token == generation) {
                busy = false;
                error = message;
            }
        });
    }

    static void clear() {
        active = false;
        busy = false;
        generation++;
        parent = null;
        result = null;
        GramCamera.close();
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // Any screen opening ends the session, while a null target such as start's own
        // setScreen(null) is ignored. The pause menu is swapped for the screen the camera came
        // from, so Escape backs out to the phone.
        if (!active || event.getNewScreen() == null) return;
        Screen back = parent;
        boolean cancel = event.getNewScreen() instanceof PauseScreen;
        clear();
        if (cancel) event.setNewScreen(back);
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (!active) return;
        // Every mouse button is swallowed while active so clicks never attack or use items; only a
        // right-button press triggers a capture.
        event.setCanceled(true);
        if (event.getAction() == GLFW.GLFW_PRESS && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            capture();
        }
    }

    @SubscribeEvent
    public static void action(InputEvent.InteractionKeyMappingTriggered event) {
        if (active) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (!active) return;
        event.setCanceled(true);
        // Each unit of scroll moves zoom by 0.25 within 1.0 to 4.0, e.g. 3.75 plus two units gives
        // 4.25, clamped to 4.0.
        zoom = Math.clamp(zoom + event.getScrollDeltaY() * 0.25, 1.0, 4.0);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (active) clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // A missing or dead player ends the session without restoring the parent screen.
        if (mc.player == null || !mc.player.isAlive()) {
            clear();
            return;
        }
        // The session needs a phone in the main inventory or the offhand; once none remains it
        // ends and the parent screen is reopened.
        if (mc.player.getInventory().items.stream().noneMatch(stack -> stack.is(MobileNetworks.MOBILE_PHONE.get()))
                && mc.player.getInventory().offhand.stream().noneMatch(stack -> stack.is(MobileNetworks.MOBILE_PHONE.get()))) {
            Screen back = parent;
            clear();
            mc.setScreen(back);
        }
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();
        // Layout works in units of two physical pixels, and the pose scale of 2/guiScale maps them
        // back to GUI coordinates. For a 1920x1080 window: width 960, height 540, w = min(292,
        // 948, 352) = 292, h = 438, x = 334, y = 51.
        int width = (mc.getWindow().getWidth() + 1) / 2;
        int height = (mc.getWindow().getHeight() + 1) / 2;
        int w = Math.min(292, Math.min(width - 12, (height - 12) * 2 / 3));
        int h = w * 3 / 2;
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        float scale = (float) (2.0 / mc.getWindow().getGuiScale());
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1);
        g.fill(x, y, x + w, y + h, 0xFF20242B);
        g.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFFF9FAFB);
        g.flush();
        g.drawString(mc.font, UiText.tr("Camara"), x + 18, y + 19, 0xFF20252C, false);
        // The square viewfinder sits below the title; with w 292 and h 438 it is min(260, 346) =
        // 260 wide.
        int size = Math.min(w - 32, h - 92);
        int cx = x + (w - size) / 2;
        int cy = y + 44;
        GramCamera.draw(g, cx, cy, size);
        // Two lines each way split the viewfinder into thirds, at size/3 and 2*size/3.
        for (int i = 1; i < 3; i++) {
            g.fill(cx + i * size / 3, cy, cx + i * size / 3 + 1, cy + size, 0x55FFFFFF);
            g.fill(cx, cy + i * size / 3, cx + size, cy + i * size / 3 + 1, 0x55FFFFFF);
        }
        // Locale.ROOT keeps the decimal point a dot, e.g. 1.5x, whatever the system locale.
        String label = busy ? UiText.tr("Guardando...") : String.format(Locale.ROOT, "%.1fx", zoom);
        g.drawString(mc.font, label, x + (w - mc.font.width(label)) / 2, y + h - 32, 0xFF20252C, false);
        if (!error.isEmpty()) {
            int yy = cy + 12;
            for (var line : mc.font.split(Component.literal(UiText.system(error)), size - 16)) {
                g.drawString(mc.font, line, cx + 8, yy, 0xFFFFDDDD, false);
                yy += 11;
            }
        }
        g.flush();
        g.pose().popPose();
    }
}
