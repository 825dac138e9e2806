// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.empty());
    }
}
