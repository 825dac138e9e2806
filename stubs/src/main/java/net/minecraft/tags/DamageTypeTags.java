// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only what the mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
