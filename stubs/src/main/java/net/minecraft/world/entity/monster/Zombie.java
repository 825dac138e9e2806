// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie: only what the mod calls.
package net.minecraft.world.entity.monster;

public class Zombie {
    public static class ZombieGroupData {
    }
}
