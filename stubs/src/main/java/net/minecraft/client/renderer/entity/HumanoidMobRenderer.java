// Stand-in for Minecraft's net.minecraft.client.renderer.entity.HumanoidMobRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Mob;

/** A humanoid mob; on the host it also shows the held items and the head item. */
public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        // Adds no head, elytra or held-item layers, unlike Minecraft.
        super(context, model, shadowRadius);
    }
}
