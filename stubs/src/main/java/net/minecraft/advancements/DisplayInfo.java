// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: only what the mod calls.
package net.minecraft.advancements;

public class DisplayInfo {
}
