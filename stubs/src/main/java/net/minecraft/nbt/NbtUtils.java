// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only what the mod calls.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.UUIDUtil;

public final class NbtUtils {
    private NbtUtils() {}

    public static Tag createUUID(UUID id) { return NbtOps.INSTANCE.fromPlain(UUIDUtil.CODEC.write(id)); }

    // Throws IllegalArgumentException for anything but four ints.
    public static UUID loadUUID(Tag tag) { return UUIDUtil.CODEC.read(NbtOps.INSTANCE.toPlain(tag)); }
}
