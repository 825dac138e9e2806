// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: only what the mod calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
