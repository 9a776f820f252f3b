// Stand-in for Minecraft's MouseHandler (host stub): only remembers whether the mouse is grabbed.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed;

    public void grabMouse() {
        grabbed = true;
    }

    public void releaseMouse() {
        grabbed = false;
    }

    public boolean isMouseGrabbed() {
        return grabbed;
    }
}
