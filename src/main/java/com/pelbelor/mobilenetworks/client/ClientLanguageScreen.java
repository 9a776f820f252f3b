/*
 * Lets the player pick the mod's client language as automatic, English or Spanish, saving the
 * choice to ClientConfig as soon as it is clicked.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ClientConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

final class ClientLanguageScreen extends AdminPanelScreen {
    ClientLanguageScreen(Screen parent) {
        super(BillingText.tr("Mobile Networks settings", "Ajustes de Mobile Networks"), parent);
    }

    @Override protected void build() {
        label(BillingText.tr("Language", "Idioma"), px() + 18, body() + 6, pw() - 36);
        String[] names = {BillingText.tr("Automatic", "Automatico"), "English (UK)", BillingText.tr("Spanish", "Espanol")};
        int w = (pw() - 36) / 3;
        for (int i = 0; i < names.length; i++) {
            // Buttons map to enum constants by position, so the names array must follow the order
            // of ClientConfig.Language.
            ClientConfig.Language mode = ClientConfig.Language.values()[i];
            button(names[i], px() + 18 + i * w, body() + 27, w - 4, () -> {
                ClientConfig.LANGUAGE.set(mode);
                ClientConfig.LANGUAGE.save();
                // Reopening the screen rebuilds its labels in the newly chosen language.
                minecraft.setScreen(new ClientLanguageScreen(parent));
            });
            // The button just added is disabled when its mode is already the selected one.
            if (children().getLast() instanceof Button button) button.active = mode != ClientConfig.LANGUAGE.get();
        }
    }
}
