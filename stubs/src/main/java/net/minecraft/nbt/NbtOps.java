// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag fromPlain(Object plain) {
        // Converts a whole plain Java tree at once; Minecraft's NbtOps instead builds tags through
        // the DynamicOps create methods.
        if (plain instanceof Map<?, ?> map) {
            CompoundTag tag = new CompoundTag();
            map.forEach((k, v) -> tag.put((String) k, fromPlain(v)));
            return tag;
        }
        if (plain instanceof List<?> list) {
            ListTag tag = new ListTag();
            list.forEach(v -> tag.add(fromPlain(v)));
            return tag;
        }
        if (plain instanceof Boolean b) return new ValueTag(Tag.TAG_BYTE, (byte) (b ? 1 : 0));
        if (plain instanceof String s) return StringTag.valueOf(s);
        if (plain instanceof long[] a) return new LongArrayTag(a);
        int id = plain instanceof Byte ? Tag.TAG_BYTE : plain instanceof Short ? Tag.TAG_SHORT : plain instanceof Integer ? Tag.TAG_INT
                : plain instanceof Long ? Tag.TAG_LONG : plain instanceof Float ? Tag.TAG_FLOAT : plain instanceof Double ? Tag.TAG_DOUBLE
                : plain instanceof byte[] ? Tag.TAG_BYTE_ARRAY : plain instanceof int[] ? Tag.TAG_INT_ARRAY : -1;
        if (id < 0) throw new IllegalArgumentException("No NBT form for " + plain);
        return new ValueTag(id, plain);
    }

    @Override
    public Object toPlain(Tag tag) {
        if (tag instanceof CompoundTag c) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) map.put(k, toPlain(c.get(k)));
            return map;
        }
        if (tag instanceof ListTag l) {
            List<Object> list = new ArrayList<>();
            for (Tag t : l) list.add(toPlain(t));
            return list;
        }
        if (tag instanceof ValueTag v) return v.value;
        throw new IllegalArgumentException("Not a tag: " + tag);
    }
}
