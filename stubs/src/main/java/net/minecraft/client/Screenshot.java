// Stand-in for Minecraft's net.minecraft.client.Screenshot: only what the mod calls.
package net.minecraft.client;

public class Screenshot {
}
