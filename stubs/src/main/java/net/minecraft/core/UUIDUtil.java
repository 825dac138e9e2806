// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: only what the mod calls.
package net.minecraft.core;

public class UUIDUtil {
}
