// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class EnchantmentHelper {
    // Nothing in the stand-in enchants an item, so every level is 0.
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        // Minecraft instead returns the highest level of this enchantment found on the entity's
        // equipment.
        return 0;
    }
}
