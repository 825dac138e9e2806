// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode: only what the mod calls.
package net.minecraft.advancements;

public class AdvancementNode {
}
