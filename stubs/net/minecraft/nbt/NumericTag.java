// Stand-in for the host (Minecraft): a number tag (byte, int, long or double).
package net.minecraft.nbt;

public record NumericTag(byte getId, Number value) implements Tag {
    @Override
    public String getAsString() {
        return value.toString();
    }
}
