/*
 * A fixed table maps each mob type to the kinds of item it can drop. hasUnfulfilledDrop asks the
 * Core about each listed item in turn and stops at the first one still requested. Mob types
 * missing from the table never count. The table holds item kinds only, with no chances, counts or
 * drop conditions, so a listed item may not actually drop from a given kill.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** What the common mobs are known to drop, so the colony can tell a mob worth hunting for its requests. */
public final class CoreKnownDrops {
    /**
     * Map.ofEntries builds an unmodifiable map and fails on a duplicate key when the class loads.
     * The order within each list only sets which item is asked about first.
     */
    private static final Map<EntityType<?>, List<Item>> DROPS = Map.ofEntries(
            Map.entry(EntityType.COW, List.of(Items.BEEF, Items.LEATHER)),
            Map.entry(EntityType.PIG, List.of(Items.PORKCHOP)),
            Map.entry(EntityType.SHEEP, List.of(Items.MUTTON)),
            Map.entry(EntityType.CHICKEN, List.of(Items.CHICKEN, Items.FEATHER)),
            Map.entry(EntityType.RABBIT, List.of(Items.RABBIT, Items.RABBIT_HIDE, Items.RABBIT_FOOT)),
            Map.entry(EntityType.SQUID, List.of(Items.INK_SAC)),
            Map.entry(EntityType.ZOMBIE, List.of(Items.ROTTEN_FLESH)),
            Map.entry(EntityType.SKELETON, List.of(Items.BONE, Items.ARROW)),
            Map.entry(EntityType.SPIDER, List.of(Items.STRING, Items.SPIDER_EYE)),
            Map.entry(EntityType.CREEPER, List.of(Items.GUNPOWDER)),
            Map.entry(EntityType.ENDERMAN, List.of(Items.ENDER_PEARL)),
            Map.entry(EntityType.SLIME, List.of(Items.SLIME_BALL)));

    private CoreKnownDrops() {
    }

    /** Whether {@code target} is known to drop something the Core still asks for. */
    public static boolean hasUnfulfilledDrop(ServerLevel level, CoreBlockEntity core, LivingEntity target) {
        // For example, a cow while leather is still requested asks about beef, then leather, and
        // returns true. An unlisted type gets the empty list and returns false.
        for (Item item : DROPS.getOrDefault(target.getType(), List.of())) {
            if (core.hasUnfulfilledRequestFor(item)) return true;
        }
        return false;
    }
}
