// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: only what the mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** The screen listing a mod's configs; it shows nothing here. */
public class ConfigurationScreen extends Screen {
    public ConfigurationScreen(ModContainer container, Screen parent) {
        // Ignores both arguments and lists nothing, unlike NeoForge's screen.
        super(Component.empty());
    }
}
