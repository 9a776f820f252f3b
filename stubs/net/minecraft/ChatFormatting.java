// Stand-in for the host (Minecraft): the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    BLACK, DARK_GREEN, GREEN, GRAY, DARK_GRAY, RED, GOLD, YELLOW, AQUA, WHITE, BOLD, ITALIC, RESET
}
