// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what the mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
