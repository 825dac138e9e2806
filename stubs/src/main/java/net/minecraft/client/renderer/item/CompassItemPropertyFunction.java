// Stand-in for Minecraft's net.minecraft.client.renderer.item.CompassItemPropertyFunction: only what the mod calls.
package net.minecraft.client.renderer.item;

public class CompassItemPropertyFunction {
}
