// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: only what the mod calls.
package net.minecraft.world.level.material;

public enum FogType { NONE, WATER, LAVA, POWDER_SNOW }
