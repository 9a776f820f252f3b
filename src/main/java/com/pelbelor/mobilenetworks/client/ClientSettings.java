/*
 * Client-only mod entry point that registers ClientLanguageScreen as the mod's config screen,
 * opened over whatever parent screen is passed in.
 */
package com.pelbelor.mobilenetworks.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "mobilenetworks", dist = Dist.CLIENT)
public final class ClientSettings {
    public ClientSettings(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new ClientLanguageScreen(parent));
    }
}
