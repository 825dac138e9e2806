// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what the mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
