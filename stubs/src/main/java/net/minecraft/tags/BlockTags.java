// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what the mod calls.
package net.minecraft.tags;

public class BlockTags {
}
