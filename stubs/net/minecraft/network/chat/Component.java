// Stand-in for the host (Minecraft): chat and screen text.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... arguments) {
        return new MutableComponent(null, key, null, arguments);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... arguments) {
        return new MutableComponent(null, key, fallback, arguments);
    }
}
