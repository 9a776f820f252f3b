// Stand-in for the host (Minecraft): a plain binary encoding of compound tags for saved data files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            return (CompoundTag) read(in, in.readByte());
        }
    }

    /**
     * This is not Minecraft's NBT layout. A compound is prefixed by its entry count instead of
     * ending in an end tag, lists carry no element type, the root has no name, and every number
     * but a double takes eight bytes. So files written here and Minecraft's files can't be read by
     * each other.
     */
    private static void write(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        switch (tag) {
            case CompoundTag compound -> {
                out.writeInt(compound.tags.size());
                for (Map.Entry<String, Tag> entry : compound.tags.entrySet()) {
                    out.writeUTF(entry.getKey());
                    write(entry.getValue(), out);
                }
            }
            case ListTag list -> {
                out.writeInt(list.size());
                for (Tag item : list) write(item, out);
            }
            case StringTag string -> out.writeUTF(string.getAsString());
            case NumericTag number when number.getId() == Tag.TAG_DOUBLE -> out.writeDouble(number.value().doubleValue());
            case NumericTag number -> out.writeLong(number.value().longValue());
            default -> throw new IOException("Unknown tag " + tag);
        }
    }

    private static Tag read(DataInput in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) {
                    String key = in.readUTF();
                    compound.put(key, read(in, in.readByte()));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(read(in, in.readByte()));
                return list;
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(in.readUTF());
            }
            default -> {
                if (id == Tag.TAG_DOUBLE) return new NumericTag(id, in.readDouble());
                long value = in.readLong();
                Number number = switch (id) {
                    case Tag.TAG_BYTE -> (byte) value;
                    case Tag.TAG_INT -> (int) value;
                    default -> value;
                };
                return new NumericTag(id, number);
            }
        }
    }
}
