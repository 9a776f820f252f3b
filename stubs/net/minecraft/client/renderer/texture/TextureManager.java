// Stand-in for Minecraft's TextureManager (host stub): keeps registered textures by id until they are released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** Registers under a fresh id, minecraft:dynamic/PREFIX_N with N counting from 1 per prefix. */
    public ResourceLocation register(String prefix, DynamicTexture texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft",
                String.format(Locale.ROOT, "dynamic/%s_%d", prefix, n));
        textures.put(id, texture);
        return id;
    }

    public DynamicTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    /** Closes the texture (and its image) and forgets it. */
    public void release(ResourceLocation id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }
}
