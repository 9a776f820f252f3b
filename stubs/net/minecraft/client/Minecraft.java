// Stand-in for Minecraft's client (host stub): one local player, screens with mouse/key input, a task queue run on the
// client tick, and frames whose drawn text is kept. The launcher drives it through login/logout/tick and the input methods.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    /**
     * Fixed to false here, while the game sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window(1280, 720, 2.0);
    private final RenderTarget mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player");
    private ClientPacketListener connection;
    private MinecraftServer server;
    private GuiGraphics lastFrame;
    private double mouseX = -1, mouseY = -1;

    /** Creates the client, which becomes Minecraft.getInstance(); the folder is created if missing. */
    public Minecraft(Path gameDirectory) {
        try {
            Files.createDirectories(gameDirectory);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        this.gameDirectory = gameDirectory.toFile();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** The local user's profile: the logged-in player's, or an offline "Player" before the first login. */
    public GameProfile getGameProfile() {
        return profile;
    }

    /** Non-null only while logged in. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** Always null: the stand-in only plays on its integrated server. */
    public ServerData getCurrentServer() {
        return null;
    }

    /** Queues a task (from any thread) for the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Posts ScreenEvent.Opening for a new screen (a listener may swap or cancel it), calls the old screen's removed(),
     * then the new screen's init with the window's GUI-scaled size (640x360 for 1280x720 at scale 2).
     */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(next);
            NeoForge.EVENT_BUS.post(opening);
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        // Closing to null never grabs the mouse or opens a title screen here, unlike the game.
        if (next != null) {
            mouseHandler.releaseMouse();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Sets the local player, level, connection and server, then posts ClientPlayerNetworkEvent.LoggingIn. */
    public void login(LocalPlayer player, ClientLevel level, MinecraftServer server) {
        this.player = player;
        this.level = level;
        this.server = server;
        this.connection = new ClientPacketListener();
        this.profile = player.getGameProfile();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Closes the screen, posts ClientPlayerNetworkEvent.LoggingOut, then clears player, level, connection and server. */
    public void logout() {
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = null;
        level = null;
        connection = null;
        server = null;
    }

    /**
     * One client tick: runs the tasks queued before it, ticks the screen, posts ClientTickEvent.Post, then renders a
     * frame (render()).
     */
    public void tick() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        if (screen != null) screen.tick();
        // Only Post is posted. NeoForge also posts ClientTickEvent.Pre at the start of the tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        render();
    }

    /**
     * Draws one frame into a fresh GuiGraphics, kept as the last frame: while in a world the HUD events
     * RenderGuiEvent.Pre/Post are posted, then the screen (if any) renders at the last mouse position.
     */
    public void render() {
        GuiGraphics graphics = new GuiGraphics();
        if (level != null) {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        }
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 1.0F);
        lastFrame = graphics;
    }

    /** The GuiGraphics of the last frame rendered, or null before the first. */
    public GuiGraphics lastFrame() {
        return lastFrame;
    }

    /** The texts drawn in the last frame, in drawing order, with their GUI positions. */
    public List<GuiGraphics.Text> frameTexts() {
        return lastFrame == null ? List.of() : lastFrame.texts();
    }

    /**
     * A press and release of a mouse button at (x, y) in GUI units. InputEvent.MouseButton.Pre is posted for both;
     * cancelling the press stops the click. With a screen open it receives mouseClicked/mouseReleased; with none,
     * InputEvent.InteractionKeyMappingTriggered is posted. Returns true when the click was taken (by a listener or
     * the screen); false with no screen means the game would go on to use (right) or attack (left).
     */
    public boolean click(double x, double y, int button) {
        moveMouse(x, y);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_PRESS)).isCanceled()) return true;
        boolean taken;
        if (screen != null) {
            taken = screen.mouseClicked(x, y, button);
        } else {
            taken = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered()).isCanceled();
        }
        if (!NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, GLFW.GLFW_RELEASE)).isCanceled() && screen != null)
            screen.mouseReleased(x, y, button);
        return taken;
    }

    /** Drags with the left button held from (x0, y0) to (x1, y1) in one step: press, mouseDragged, release. */
    public boolean drag(double x0, double y0, double x1, double y1) {
        moveMouse(x0, y0);
        if (screen == null || !screen.mouseClicked(x0, y0, 0)) return false;
        moveMouse(x1, y1);
        if (screen != null) screen.mouseDragged(x1, y1, 0, x1 - x0, y1 - y0);
        if (screen != null) screen.mouseReleased(x1, y1, 0);
        return true;
    }

    /** Moves the mouse to (x, y) in GUI units; the screen gets mouseMoved and the next frames draw hovers there. */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) screen.mouseMoved(x, y);
    }

    /** Scrolls the wheel by delta notches (positive is up) at (x, y); InputEvent.MouseScrollingEvent may cancel it. */
    public boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta)).isCanceled()) return true;
        return screen != null && screen.mouseScrolled(x, y, 0, delta);
    }

    /** Types each character into the screen (charTyped); returns whether all were taken. */
    public boolean type(String text) {
        boolean taken = screen != null;
        for (char c : text.toCharArray()) taken &= screen != null && screen.charTyped(c, 0);
        return taken;
    }

    /** Presses a key (a GLFW key code) on the screen; Escape with no screen open opens the PauseScreen as in the game. */
    public boolean key(int keyCode) {
        if (screen != null) return screen.keyPressed(keyCode, 0, 0);
        if (keyCode != GLFW.GLFW_KEY_ESCAPE) return false;
        setScreen(new PauseScreen(true));
        return true;
    }
}
