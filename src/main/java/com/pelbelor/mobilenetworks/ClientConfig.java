/*
 * Declares a client config spec with one phone language option, and turns that option plus the
 * game's language code into the locale code the phone interface uses.
 */
package com.pelbelor.mobilenetworks;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    public enum Language { AUTO, ENGLISH, SPANISH }
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<Language> LANGUAGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        LANGUAGE = builder
            .comment("Phone interface language: AUTO follows Minecraft.", "Spanish variants use Spanish; all other languages use British English.")
            .defineEnum("language", Language.AUTO);
        SPEC = builder.build();
    }

    private ClientConfig() {
    }

    /**
     * AUTO hands the game language to Translations.language; the two fixed choices ignore it and
     * always give en_gb or es_es.
     */
    public static String resolve(Language configured, String minecraftLanguage) {
        return switch (configured) {
            case AUTO -> Translations.language(minecraftLanguage);
            case ENGLISH -> "en_gb";
            case SPANISH -> "es_es";
        };
    }

    /**
     * Before the spec has loaded, LANGUAGE is not read and AUTO is used instead, so early calls
     * still follow the game language.
     */
    public static String locale(String minecraftLanguage) {
        return resolve(SPEC.isLoaded() ? LANGUAGE.get() : Language.AUTO, minecraftLanguage);
    }
}
