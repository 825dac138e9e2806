// Stand-in for Minecraft's net.minecraft.world.level.EmptyBlockGetter: only what the mod calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
