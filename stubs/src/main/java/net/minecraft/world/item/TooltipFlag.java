// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: only what the mod calls.
package net.minecraft.world.item;

/**
 * Empty here, where Minecraft's interface has isAdvanced and the NORMAL and ADVANCED flags.
 */
public interface TooltipFlag {
}
