// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: only what the mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
