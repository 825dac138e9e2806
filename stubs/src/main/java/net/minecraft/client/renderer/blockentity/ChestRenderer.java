// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.ChestRenderer: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Draws a chest, single or half of a double, in its material; the stand-in picks the material only. */
public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    public ChestRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(T chest, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    protected Material getMaterial(T chest, ChestType type) {
        // Always the normal chest texture here, whatever the chest and type; Minecraft's own picks
        // it from both.
        return new Material(Sheets.CHEST_SHEET, ResourceLocation.withDefaultNamespace("entity/chest/normal"));
    }
}
