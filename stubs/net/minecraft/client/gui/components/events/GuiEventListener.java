// Stand-in for Minecraft's GuiEventListener (host stub): the mouse and key input a screen passes to its children.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default void mouseMoved(double x, double y) {
    }

    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    default boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    default boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double dx, double dy) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char character, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
