// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, BOLD, ITALIC
}
