// Stand-in for Minecraft's net.minecraft.client.particle.TextureSheetParticle: only what the mod calls.
package net.minecraft.client.particle;

public class TextureSheetParticle {
}
