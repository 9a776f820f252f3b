// Stand-in for Minecraft's Screen (host stub): keeps its widgets, sends clicks to the widget under the cursor and keys to the focused one.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen: takes the GUI size, drops the old widgets and builds new ones. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public static boolean hasShiftDown() {
        // Always false in this stub, while Minecraft checks whether a Shift key is held.
        return false;
    }

    public void mouseMoved(double x, double y) {
    }

    /** The first child, in the order added, that takes the click gets the focus. */
    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, dx, dy)) return true;
        return false;
    }

    /** Escape closes the screen; other keys go to the focused child. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, with no shouldCloseOnEsc check as in Minecraft. Tab and the
        // arrow keys never move focus between children as they do in Minecraft.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }
}
