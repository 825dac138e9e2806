// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
