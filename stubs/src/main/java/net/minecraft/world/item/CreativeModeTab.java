// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: only what the mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Output {
    }
}
