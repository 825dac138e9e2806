// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: only what the mod calls.
package net.minecraft.world.item.component;

public class WrittenBookContent {
}
