// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementTab: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementTab {
}
