// Stand-in for Minecraft's net.minecraft.Util: only what the mod calls.
package net.minecraft;

public class Util {
}
