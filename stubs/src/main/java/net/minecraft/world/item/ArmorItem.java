// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only what the mod calls.
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type {
    }
}
