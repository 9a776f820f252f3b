// Stand-in for the host (Minecraft): a named-binary-tag value.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT = 3;
    byte TAG_BYTE = 1;
    byte TAG_DOUBLE = 6;

    byte getId();

    String getAsString();
}
