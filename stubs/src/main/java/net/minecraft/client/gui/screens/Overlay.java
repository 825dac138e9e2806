// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay: only what the mod calls.
package net.minecraft.client.gui.screens;

/** A loading overlay over the screen. */
public abstract class Overlay {
}
