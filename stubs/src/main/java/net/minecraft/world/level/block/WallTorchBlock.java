// Stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class WallTorchBlock {
}
