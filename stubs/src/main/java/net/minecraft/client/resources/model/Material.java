// Stand-in for Minecraft's net.minecraft.client.resources.model.Material: only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas. */
public record Material(ResourceLocation atlasLocation, ResourceLocation texture) {
}
