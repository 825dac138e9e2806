// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
