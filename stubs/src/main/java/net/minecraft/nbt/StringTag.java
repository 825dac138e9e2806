// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only what the mod calls.
package net.minecraft.nbt;

public class StringTag extends ValueTag {
    private StringTag(String value) { super(TAG_STRING, value); }

    public static StringTag valueOf(String value) { return new StringTag(value); }
}
