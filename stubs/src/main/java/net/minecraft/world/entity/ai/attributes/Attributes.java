// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
