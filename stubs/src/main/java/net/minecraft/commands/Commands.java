// Stand-in for Minecraft's net.minecraft.commands.Commands: only what the mod calls.
package net.minecraft.commands;

public class Commands {
}
