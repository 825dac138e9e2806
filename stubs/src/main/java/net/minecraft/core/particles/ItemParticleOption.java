// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) implements ParticleOptions {
}
