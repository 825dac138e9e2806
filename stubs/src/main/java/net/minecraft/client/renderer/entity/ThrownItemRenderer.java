// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ThrownItemRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
