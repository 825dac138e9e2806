// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: only what the mod calls.
package net.minecraft.nbt;

public class LongArrayTag extends ValueTag {
    public LongArrayTag(long[] values) { super(TAG_LONG_ARRAY, values); }

    @Override
    public Tag copy() { return new LongArrayTag(((long[]) value).clone()); }
}
