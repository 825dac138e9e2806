// Stand-in for Minecraft's net.minecraft.client.gui.screens.advancements.AdvancementWidget: only what the mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementWidget {
}
