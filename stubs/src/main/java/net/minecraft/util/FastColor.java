// Stand-in for Minecraft's net.minecraft.util.FastColor: only what the mod calls.
package net.minecraft.util;

public class FastColor {
}
