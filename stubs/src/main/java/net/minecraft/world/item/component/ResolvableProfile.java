// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile: only what the mod calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
