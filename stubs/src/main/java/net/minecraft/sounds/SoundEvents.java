// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
