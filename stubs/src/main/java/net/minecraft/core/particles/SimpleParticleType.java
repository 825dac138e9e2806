// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what the mod calls.
package net.minecraft.core.particles;

public interface SimpleParticleType {
}
