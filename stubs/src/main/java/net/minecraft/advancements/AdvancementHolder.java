// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only what the mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
