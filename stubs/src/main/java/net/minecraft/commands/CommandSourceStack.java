// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
