// Stand-in for the host (Minecraft): a literal or translatable text with siblings; translatable text resolves through
// the mod's lang/en_us.json as an English client would, else its fallback, else the key.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, String> LANGUAGE = language();
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] arguments;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, String fallback, Object[] arguments) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.arguments = arguments;
    }

    private static Map<String, String> language() {
        Map<String, String> entries = new HashMap<>();
        try (InputStream stream = MutableComponent.class.getResourceAsStream("/assets/mobilenetworks/lang/en_us.json")) {
            if (stream != null) {
                entries.putAll(new Gson().<Map<String, String>>fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType()));
            }
        } catch (Exception ignored) {
            // A missing language file leaves keys untranslated, as in the game.
        }
        return entries;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        if (literal != null) {
            text.append(literal);
        } else {
            Object[] values = new Object[arguments.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = arguments[i] instanceof Component component ? component.getString() : arguments[i];
            }
            // The game's translation parser accepts only %s, %1$s-style and %% placeholders and
            // falls back to the raw pattern when parsing fails. String.format here also accepts
            // other conversions such as %d.
            String pattern = LANGUAGE.getOrDefault(key, fallback != null ? fallback : key);
            try {
                text.append(String.format(pattern, values));
            } catch (java.util.IllegalFormatException error) {
                text.append(pattern);
            }
        }
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, fallback, arguments);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public String toString() {
        return getString();
    }
}
