// Stand-in for Minecraft's net.minecraft.world.item.component.LodestoneTracker: only what the mod calls.
package net.minecraft.world.item.component;

public class LodestoneTracker {
}
