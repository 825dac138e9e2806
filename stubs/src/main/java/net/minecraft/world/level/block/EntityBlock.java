// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: only what the mod calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
