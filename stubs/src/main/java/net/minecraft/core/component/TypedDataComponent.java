// Stand-in for Minecraft's net.minecraft.core.component.TypedDataComponent: only what the mod calls.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
