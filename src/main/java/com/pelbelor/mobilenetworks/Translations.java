/*
 * Turns English source strings into player-facing text. The English catalogue is read once, at
 * class initialisation, from a bundled JSON resource, and a small Spanish map is built inline.
 * language() reduces a client language code to one of two catalogue ids, and text() looks the
 * source up in the matching map, returning the source itself when no entry exists. system() also
 * handles messages with fixed prefixes or prefix/suffix pairs, translating the fixed parts and
 * keeping the dynamic middle. key() hashes the source into a stable translation key, which
 * component() pairs with the English text as a fallback.
 */
package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Bundled in-game text. Spanish is selected only for Spanish-speaking clients;
 * missing entries fall back to the source text.
 */
public final class Translations {
    /**
     * Static initialisation; if the resource is missing or unreadable, the exception escapes class
     * init and the class cannot be used.
     */
    private static final Map<String, String> ENGLISH = load();
    private static final Map<String, String> SPANISH = Map.of(
            "Calling...", "Llamando...",
            "End call", "Llamada finalizada");

    private Translations() {}

    private static Map<String, String> load() {
        try (InputStream stream = Translations.class.getResourceAsStream(
                "/assets/mobilenetworks/i18n/en_gb.json")) {
            if (stream == null) throw new IllegalStateException("Missing English catalogue");
            // Map.copyOf yields an unmodifiable map, so catalogue() can return it without copying.
            return Map.copyOf(new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType()));
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * A null code becomes "" and resolves to en_gb. "es-MX" normalises to "es_mx" and gives es_es,
     * but a bare "es" has no underscore and gives en_gb.
     */
    public static String language(String clientLanguage) {
        String value = clientLanguage == null ? ""
                : clientLanguage.toLowerCase(Locale.ROOT).replace('-', '_');
        return value.startsWith("es_") ? "es_es" : "en_gb";
    }

    public static String text(String source, String clientLanguage) {
        return language(clientLanguage).equals("es_es")
                ? SPANISH.getOrDefault(source, source)
                : ENGLISH.getOrDefault(source, source);
    }

    public static Map<String, String> catalogue() { return ENGLISH; }

    /** Content-derived key for bundled source text. */
    public static String key(String source) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            return "text.mobilenetworks." + HexFormat.of().formatHex(hash, 0, 8);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** A game component localized by each recipient's Minecraft client. */
    public static MutableComponent component(String source, Object... arguments) {
        // The fallback is always resolved with "en_gb", so a client that has no entry for the key
        // shows the English catalogue text.
        return Component.translatableWithFallback(key(source), text(source, "en_gb"), arguments);
    }

    /**
     * Localizes server-generated chat and system texts. Catalogue entries
     * translate directly; otherwise known prefixes and templates are translated
     * around their dynamic parts.
     */
    public static String system(String source, String clientLanguage) {
        if (source == null) return "";
        // Spanish clients take this branch for every source, so the prefix and affix splitting
        // below only runs for non-Spanish clients whose text is not in the catalogue.
        if (ENGLISH.containsKey(source) || language(clientLanguage).equals("es_es")) {
            return text(source, clientLanguage);
        }
        for (String stem : new String[] {"Llamada perdida de ", "Conectado a ", "Enviando por ",
                "La imagen no esta disponible (HTTP "}) {
            // For example, "Conectado a X" becomes the translated stem followed by "X"; if the
            // stem has no catalogue entry, text() returns it unchanged.
            if (source.startsWith(stem)) {
                return text(stem, clientLanguage) + source.substring(stem.length());
            }
        }
        for (String[] affix : new String[][] {
                {"Error al registrarse en la red (", "). Intentalo de nuevo mas tarde."},
                {"Red seleccionada (", ") no disponible."}}) {
            // Both ends must match; only the part between them is kept verbatim.
            if (source.startsWith(affix[0]) && source.endsWith(affix[1])) {
                return text(affix[0], clientLanguage)
                        + source.substring(affix[0].length(), source.length() - affix[1].length())
                        + text(affix[1], clientLanguage);
            }
        }
        // Anything unrecognised is returned as-is.
        return source;
    }
}
