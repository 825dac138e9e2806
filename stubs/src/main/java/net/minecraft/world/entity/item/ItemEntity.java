// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what the mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
