// Stand-in for the host (Minecraft): text with a plain string form.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
