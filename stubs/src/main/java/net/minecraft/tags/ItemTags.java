// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only what the mod calls.
package net.minecraft.tags;

public class ItemTags {
}
