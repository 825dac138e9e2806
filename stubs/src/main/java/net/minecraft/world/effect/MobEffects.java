// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what the mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
