// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: only what the mod calls.
package net.neoforged.neoforge.client.gui;

public class ConfigurationScreen {
}
