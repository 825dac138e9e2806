// Stand-in for Minecraft's net.minecraft.world.item.component.BlockItemStateProperties: only what the mod calls.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
