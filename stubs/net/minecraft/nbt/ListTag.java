// Stand-in for the host (Minecraft): a list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Accepts mixed tag types; Minecraft's ListTag rejects an element whose type differs from the
 * list's.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    public CompoundTag getCompound(int index) {
        return index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index < size() && get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }
}
