// Stand-in for Minecraft's FormattedCharSequence (host stub): one line of text ready to draw, kept as its plain string.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        // Drops the style, which the game keeps.
        return () -> text;
    }
}
