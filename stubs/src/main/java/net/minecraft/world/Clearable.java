// Stand-in for Minecraft's net.minecraft.world.Clearable: only what the mod calls.
package net.minecraft.world;

public class Clearable {
}
