// Stand-in for the host (Minecraft): a string tag.
package net.minecraft.nbt;

public record StringTag(String getAsString) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }
}
