// Holds one number, string or array for the NBT stand-in (byte..double, byte[], int[], long[], String).
package net.minecraft.nbt;

import java.util.Arrays;

class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(int id, Object value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag copy() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> new ValueTag(id, ((byte[]) value).clone());
            case TAG_INT_ARRAY -> new ValueTag(id, ((int[]) value).clone());
            default -> this;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag v && v.id == id && Arrays.deepEquals(new Object[] {value}, new Object[] {v.value});
    }

    @Override
    public int hashCode() { return Arrays.deepHashCode(new Object[] {value}); }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> Arrays.toString((byte[]) value);
            case TAG_INT_ARRAY -> Arrays.toString((int[]) value);
            case TAG_LONG_ARRAY -> Arrays.toString((long[]) value);
            case TAG_STRING -> '"' + value.toString() + '"';
            // Numbers print bare, e.g. 5 for a byte, where Minecraft's SNBT writes 5b.
            default -> String.valueOf(value);
        };
    }
}
