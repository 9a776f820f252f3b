// Stand-in for Minecraft's MouseHandler (host stub): grabbing the mouse does nothing here.
package net.minecraft.client;

public class MouseHandler {
    /**
     * Does nothing here, while Minecraft's locks and hides the cursor.
     */
    public void grabMouse() {
    }

    public void releaseMouse() {
    }

}
