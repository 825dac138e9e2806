// Stand-in for Minecraft's net.minecraft.client.model.HierarchicalModel: only what the mod calls.
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
