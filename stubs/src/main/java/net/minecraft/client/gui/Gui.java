// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The HUD. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
