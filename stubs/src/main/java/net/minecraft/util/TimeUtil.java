// Stand-in for Minecraft's net.minecraft.util.TimeUtil: only what the mod calls.
package net.minecraft.util;

public class TimeUtil {
}
