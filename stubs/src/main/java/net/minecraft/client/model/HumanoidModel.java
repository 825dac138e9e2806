// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
}
