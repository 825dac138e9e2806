// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: only what the mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
