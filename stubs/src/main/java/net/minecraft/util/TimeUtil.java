// Stand-in for Minecraft's net.minecraft.util.TimeUtil: only what the mod calls.
package net.minecraft.util;

import net.minecraft.util.valueproviders.UniformInt;

public final class TimeUtil {
    private TimeUtil() {}

    // In ticks, 20 a second.
    public static UniformInt rangeOfSeconds(int min, int max) { return new UniformInt(min * 20, max * 20); }
}
