// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: only what the mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
