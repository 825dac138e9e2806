// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what the mod calls.
package net.minecraft.world.entity;

public class TamableAnimal {
}
