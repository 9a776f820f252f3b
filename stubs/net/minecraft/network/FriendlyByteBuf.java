// Stand-in for the host (Minecraft): a packet buffer over a Netty ByteBuf, with the game's encodings
// (VarInt lengths, UTF-8 strings with a length limit, UUIDs as two longs, enums by ordinal).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, 32767);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        // In the game, writeUtf throws an EncoderException and also rejects UTF-8 output longer
        // than three bytes per allowed character. This stub checks only the character count and
        // throws IllegalArgumentException.
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (" + value.length() + " > " + maxLength + ")");
        return writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public String readUtf(int maxLength) {
        // Length errors on reading throw IllegalArgumentException here, where the game throws a
        // DecoderException.
        String value = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] value) {
        writeVarInt(value.length);
        source.writeBytes(value);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(source.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) throw new IllegalArgumentException("ByteArray too big (" + length + " > " + maxLength + ")");
        byte[] value = new byte[length];
        source.readBytes(value);
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        return writeLong(value.getMostSignificantBits()).writeLong(value.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }
}
