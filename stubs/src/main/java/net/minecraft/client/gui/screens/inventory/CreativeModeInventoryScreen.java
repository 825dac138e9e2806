// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
