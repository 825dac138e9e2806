// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: only what the mod calls.
package net.minecraft.core;

public class DefaultedRegistry<T> {
}
