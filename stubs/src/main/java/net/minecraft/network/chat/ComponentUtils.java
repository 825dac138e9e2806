// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils: only what the mod calls.
package net.minecraft.network.chat;

public class ComponentUtils {
}
