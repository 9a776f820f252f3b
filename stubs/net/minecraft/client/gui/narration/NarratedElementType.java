// Stand-in for Minecraft's NarratedElementType (host stub).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Lacks POSITION, which Minecraft's enum also has.
     */
    TITLE, HINT, USAGE
}
