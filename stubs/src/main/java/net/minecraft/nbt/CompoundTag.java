// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, since this is a LinkedHashMap; Minecraft's CompoundTag
     * keeps its entries in a HashMap, so its key order is not kept.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v.copy()));
        return out;
    }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || type == TAG_ANY_NUMERIC && t.getId() >= TAG_BYTE && t.getId() <= TAG_DOUBLE;
    }

    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void remove(String key) { tags.remove(key); }

    public void putByte(String key, byte v) { tags.put(key, new ValueTag(TAG_BYTE, v)); }
    public void putShort(String key, short v) { tags.put(key, new ValueTag(TAG_SHORT, v)); }
    public void putInt(String key, int v) { tags.put(key, new ValueTag(TAG_INT, v)); }
    public void putLong(String key, long v) { tags.put(key, new ValueTag(TAG_LONG, v)); }
    public void putFloat(String key, float v) { tags.put(key, new ValueTag(TAG_FLOAT, v)); }
    public void putDouble(String key, double v) { tags.put(key, new ValueTag(TAG_DOUBLE, v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ValueTag(TAG_BYTE_ARRAY, v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new ValueTag(TAG_INT_ARRAY, v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }
    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n : 0;
    }

    private Object value(String key, int type) {
        Tag t = tags.get(key);
        return t != null && t.getId() == type ? ((ValueTag) t).value : null;
    }

    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }

    public String getString(String key) {
        Object v = value(key, TAG_STRING);
        return v == null ? "" : (String) v;
    }

    public byte[] getByteArray(String key) {
        Object v = value(key, TAG_BYTE_ARRAY);
        return v == null ? new byte[0] : (byte[]) v;
    }

    public int[] getIntArray(String key) {
        Object v = value(key, TAG_INT_ARRAY);
        return v == null ? new int[0] : (int[]) v;
    }

    public long[] getLongArray(String key) {
        Object v = value(key, TAG_LONG_ARRAY);
        return v == null ? new long[0] : (long[]) v;
    }

    public boolean hasUUID(String key) { return getIntArray(key).length == 4; }
    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Prints as a Java map, e.g. {count=3, name="x"}, rather than Minecraft's SNBT form, e.g.
     * {count:3,name:"x"}.
     */
    @Override
    public String toString() { return tags.toString(); }
}
