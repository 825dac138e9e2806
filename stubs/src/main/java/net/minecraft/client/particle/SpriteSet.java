// Stand-in for Minecraft's net.minecraft.client.particle.SpriteSet: only what the mod calls.
package net.minecraft.client.particle;

/** The sprites of one particle type; there are no textures here, so it holds none. */
public interface SpriteSet {
}
