// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: only what the mod calls.
package net.minecraft.world.entity.monster;

public class Shulker {
}
