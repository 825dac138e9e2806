// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what the mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
