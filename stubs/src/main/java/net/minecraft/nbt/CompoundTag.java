// Stand-in for Minecraft's CompoundTag: named int, string, byte-array and compound tags, written and
// read in the binary NBT layout (type id, name, payload; an end tag closes the compound).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only int, string, byte-array and compound values, whereas Minecraft's CompoundTag holds
 * every NBT tag type and its put takes any Tag.
 */
public class CompoundTag {
    static final byte TAG_INT = 3;
    static final byte TAG_BYTE_ARRAY = 7;
    static final byte TAG_STRING = 8;
    static final byte TAG_COMPOUND = 10;

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, value);
    }

    public void put(String key, CompoundTag value) {
        tags.put(key, value);
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Integer value ? value : 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof byte[] value ? value : new byte[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : tags.entrySet()) {
            Object value = entry.getValue();
            out.writeByte(value instanceof Integer ? TAG_INT : value instanceof byte[] ? TAG_BYTE_ARRAY
                    : value instanceof String ? TAG_STRING : TAG_COMPOUND);
            out.writeUTF(entry.getKey());
            if (value instanceof Integer i) {
                out.writeInt(i);
            } else if (value instanceof byte[] bytes) {
                out.writeInt(bytes.length);
                out.write(bytes);
            } else if (value instanceof String s) {
                out.writeUTF(s);
            } else {
                ((CompoundTag) value).write(out);
            }
        }
        out.writeByte(0);
    }

    static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case TAG_INT -> tag.putInt(key, in.readInt());
                case TAG_BYTE_ARRAY -> {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    tag.putByteArray(key, bytes);
                }
                case TAG_STRING -> tag.putString(key, in.readUTF());
                case TAG_COMPOUND -> tag.put(key, read(in));
                default -> throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
