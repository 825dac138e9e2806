// Stand-in for Minecraft's net.minecraft.client.renderer.item.CompassItemPropertyFunction: only what the mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A compass needle: points at a target it asks for; nothing turns here, so the needle rests at 0. */
public class CompassItemPropertyFunction implements ItemPropertyFunction {
    private final CompassTarget target;

    public CompassItemPropertyFunction(CompassTarget target) {
        this.target = target;
    }

    @Override
    public float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        // The answer is discarded; a null one gives no spinning needle here, unlike Minecraft.
        target.getPos(level, stack, entity);
        return 0.0F;
    }

    public interface CompassTarget {
        GlobalPos getPos(ClientLevel level, ItemStack stack, Entity entity);
    }
}
