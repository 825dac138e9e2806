// Stand-in for Minecraft's net.minecraft.world.entity.animal.WaterAnimal: only what the mod calls.
package net.minecraft.world.entity.animal;

public class WaterAnimal {
}
