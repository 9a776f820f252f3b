// Stand-in for the host (Minecraft): fluid tags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    public static final TagKey<Object> WATER = new TagKey<>(ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() {
    }
}
