// Stand-in for Minecraft's net.minecraft.server.commands.FillBiomeCommand: only what the mod calls.
package net.minecraft.server.commands;

public class FillBiomeCommand {
}
