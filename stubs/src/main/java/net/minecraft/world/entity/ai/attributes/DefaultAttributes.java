// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.monster.Zombie;

public class DefaultAttributes {
    /**
     * The villager entry lacks Minecraft's follow range of 48 and the wolf entry its attack damage
     * of 4.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build(),
            EntityType.CREEPER, Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build(),
            EntityType.HUSK, Zombie.createAttributes().build(),
            EntityType.PIG, Pig.createAttributes().build(),
            EntityType.PLAYER, Player.createAttributes().build(),
            EntityType.SHEEP, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.23).build(),
            EntityType.SKELETON, Skeleton.createAttributes().build(),
            EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build(),
            EntityType.WOLF, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8.0).add(Attributes.MOVEMENT_SPEED, 0.3).build(),
            EntityType.ZOMBIE, Zombie.createAttributes().build()));

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // A type with no entry gets plain living-entity attributes here, whereas Minecraft's
        // lookup gives null.
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    // Filled from EntityAttributeCreationEvent by the start.
    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
