// Stand-in for Minecraft's net.minecraft.client.gui.components.events.ContainerEventHandler: only what the mod calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();
}
