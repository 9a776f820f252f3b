// Stand-in for the host (Minecraft): loads saved data from the world's data folder and writes dirty data back.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };
    private final Path folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = folder.resolve(key + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try {
                return factory.deserializer().apply(NbtIo.read(file).getCompound("data"), REGISTRIES);
            } catch (IOException error) {
                // A read failure throws here; Minecraft logs it and starts from a freshly
                // constructed value.
                throw new UncheckedIOException(error);
            }
        });
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", entry.getValue().save(new CompoundTag(), REGISTRIES));
            try {
                NbtIo.write(root, folder.resolve(entry.getKey() + ".dat"));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            entry.getValue().setDirty(false);
        }
    }
}
