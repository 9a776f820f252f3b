// Stand-in for the host (Minecraft): string checks.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Chat allows every printable character but the section sign and control characters. */
    public static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }
}
