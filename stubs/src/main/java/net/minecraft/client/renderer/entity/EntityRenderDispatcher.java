// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Hands each entity to the renderer made for its type; an entity with none is not drawn. */
public class EntityRenderDispatcher {
    /** Filled by the client start from the registered renderer providers. */
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean renderHitBoxes;

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        // Stored only; this stub never draws hit boxes, unlike Minecraft.
        this.renderHitBoxes = renderHitBoxes;
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = (EntityRenderer<? super E>) renderers.get(entity.getType());
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        // The client's level shows the server's own entity: it is drawn as in the client's level, as a client's copy is.
        Level shown = entity.level();
        // Swapping in the client's level is this stub's own step; Minecraft's dispatcher leaves
        // the entity's level alone.
        if (Minecraft.getInstance().level != null) entity.setLevel(Minecraft.getInstance().level);
        try {
            renderer.render(entity, yaw, partialTick, pose, buffers, light);
        } finally {
            entity.setLevel(shown);
            pose.popPose();
        }
    }
}
