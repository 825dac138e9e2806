// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos: only what the mod calls.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
