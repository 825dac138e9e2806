// Stand-in for Minecraft's net.minecraft.client.MouseHandler: only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
}
