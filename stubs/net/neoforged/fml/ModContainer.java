// Stand-in for the host (NeoForge): a loaded mod: its configs and extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new HashMap<>();
    private final Map<ModConfig.Type, ModConfigSpec> configs = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** Configs start at their defaults and count as loaded once registered. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
        spec.load();
    }

    public <T> void registerExtensionPoint(Class<T> type, T extension) {
        extensions.put(type, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> type) {
        return Optional.ofNullable(type.cast(extensions.get(type)));
    }
}
