// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only what the mod calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
