// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: only what the mod calls.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
