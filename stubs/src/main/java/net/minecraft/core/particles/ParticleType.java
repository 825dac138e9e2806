// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: a kind of particle, the options it takes as T.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
