// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what the mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
