/*
 * Static helpers that translate interface text for the locale ClientConfig picks from the game's
 * selected language. They fall back to "en_gb" when the client or its language manager is not
 * available.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ClientConfig;
import com.pelbelor.mobilenetworks.Translations;

import net.minecraft.client.Minecraft;

final class UiText {
    private UiText() {
    }

    static String locale() {
        Minecraft minecraft = Minecraft.getInstance();
        return ClientConfig.locale(minecraft != null && minecraft.getLanguageManager() != null
                ? minecraft.getLanguageManager().getSelected()
                : "en_gb");
    }

    static String tr(String source) {
        return Translations.text(source, locale());
    }

    static String system(String source) {
        return Translations.system(source, locale());
    }
}
