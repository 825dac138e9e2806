// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory: only what the mod calls.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
