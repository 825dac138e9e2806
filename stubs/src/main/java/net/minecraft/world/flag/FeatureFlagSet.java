// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: only what the mod calls.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
