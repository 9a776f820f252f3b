// Stand-in for Minecraft's NarrationElementOutput (host stub): where a widget writes what the narrator reads.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);
}
