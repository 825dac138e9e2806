// Stand-in for Minecraft's net.minecraft.client.particle.ParticleProvider: only what the mod calls.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
