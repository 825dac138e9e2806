// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    // As four ints, most significant first.
    public static final Codec<UUID> CODEC = Codec.of(id -> {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }, plain -> {
        if (!(plain instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("Not a UUID: " + plain);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    });

    private UUIDUtil() {}
}
