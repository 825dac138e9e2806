// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what the mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
