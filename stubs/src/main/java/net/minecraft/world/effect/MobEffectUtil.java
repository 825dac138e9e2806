// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffectUtil {
    public static Component formatDuration(MobEffectInstance effect, float multiplier, float ticksPerSecond) {
        if (effect.isInfiniteDuration()) return Component.translatable("effect.duration.infinite");
        // Unpadded minutes and no hours, unlike Minecraft's "MM:SS" or "HH:MM:SS".
        int seconds = (int) (effect.getDuration() * multiplier / ticksPerSecond);
        return Component.literal(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
