// Stand-in for the host (Minecraft): a text style (colour and formats).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public record Style(Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(Set.of());

    public Style applyFormat(ChatFormatting format) {
        Set<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        next.add(format);
        return new Style(Set.copyOf(next));
    }
}
