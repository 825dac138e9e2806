// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws items. There are no item models here: an item is one square of its sprite ({@code <namespace>:item/<path>}). */
public class ItemRenderer {
    /**
     * The display context, level and seed are ignored, so every context draws the same flat
     * square, unlike Minecraft's per-context model transforms.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                             MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        VertexConsumer out = buffers.getBuffer(RenderType.itemEntityTranslucentCull(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));
        PoseStack.Pose last = pose.last();
        for (float[] corner : new float[][] {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}}) {
            out.addVertex(last, corner[0], corner[1], 0.0F).setColor(-1).setUv(corner[0] + 0.5F, 0.5F - corner[1])
                    .setOverlay(overlay).setLight(light).setNormal(last, 0.0F, 0.0F, 1.0F);
        }
    }
}
