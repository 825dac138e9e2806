// Stand-in for Minecraft's net.minecraft.advancements.AdvancementType: only what the mod calls.
package net.minecraft.advancements;

public class AdvancementType {
}
