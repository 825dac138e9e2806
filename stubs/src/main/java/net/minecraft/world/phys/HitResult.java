// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: only what the mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type<T> {
    }
}
