// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

public class ChatFormatting {
}
