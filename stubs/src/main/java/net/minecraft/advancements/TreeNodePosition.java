// Stand-in for Minecraft's net.minecraft.advancements.TreeNodePosition: only what the mod calls.
package net.minecraft.advancements;

public class TreeNodePosition {
}
