// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable: only what the mod calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
}
