// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
