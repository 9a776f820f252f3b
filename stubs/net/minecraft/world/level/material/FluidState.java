// Stand-in for the host (Minecraft): the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(String fluid) {
    public static final FluidState EMPTY = new FluidState("empty");

    public boolean is(TagKey<?> tag) {
        // Compares the tag path with the fluid name; Minecraft checks tag membership.
        return tag.location().getPath().equals(fluid);
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
