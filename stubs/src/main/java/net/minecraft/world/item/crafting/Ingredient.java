// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: only what the mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
