// Stand-in for Minecraft's net.minecraft.sounds.Music: only what the mod calls.
package net.minecraft.sounds;

public class Music {
}
