// Stand-in for Minecraft's net.minecraft.client.gui.components.events.ContainerEventHandler: only what the mod calls.
package net.minecraft.client.gui.components.events;

public class ContainerEventHandler {
}
