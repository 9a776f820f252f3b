// Stand-in for the host (Minecraft): a map of named tags, written to disk by NbtIo.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public String getAsString() {
        return tags.toString();
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && tag instanceof NumericTag);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        // Shallow: the copy shares nested compounds and lists with this tag, whereas Minecraft's
        // copy() copies every nested tag too.
        copy.tags.putAll(tags);
        return copy;
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(TAG_LONG, value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new NumericTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void putUUID(String key, UUID value) {
        // Stored as a string here; Minecraft stores a UUID as an array of four ints, and its
        // hasUUID checks for that array.
        putString(key, value.toString());
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value() : 0;
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public UUID getUUID(String key) {
        return UUID.fromString(getString(key));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof StringTag;
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getFirst().getId() == type) ? list : new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
