/*
 * Pairs each plain sapling with its Core Sapling by position, reading KINDS and
 * ModBlocks.CORE_SAPLING_ITEMS as parallel lists so that index i of one matches index i of the
 * other. wanted uses that pairing to say how many Core Saplings of one kind the grove still needs.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.grower.TreeGrower;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Sapling kinds, one per sapling the grove knows, each registered as
 * {@code core_<name>_sapling}. The first three are the kinds of older saves; keep the order.
 */
public final class ColonyCoreSaplings {
    /**
     * Index matters: coreSaplingOf pairs each entry with the Core Sapling item at the same index
     * in ModBlocks.CORE_SAPLING_ITEMS.
     */
    public static final List<Kind> KINDS = List.of(
            new Kind("oak", Items.OAK_SAPLING, TreeGrower.OAK),
            new Kind("birch", Items.BIRCH_SAPLING, TreeGrower.BIRCH),
            new Kind("spruce", Items.SPRUCE_SAPLING, TreeGrower.SPRUCE),
            new Kind("jungle", Items.JUNGLE_SAPLING, TreeGrower.JUNGLE),
            new Kind("acacia", Items.ACACIA_SAPLING, TreeGrower.ACACIA),
            new Kind("cherry", Items.CHERRY_SAPLING, TreeGrower.CHERRY));

    private ColonyCoreSaplings() {
    }

    /** A sapling kind: its name, the plain sapling it is keyed by, and the tree it grows. */
    public record Kind(String name, Item sapling, TreeGrower tree) {
    }

    /** The Core Sapling of a plain sapling; null for one without a Core form. */
    @Nullable
    public static Item coreSaplingOf(Item sapling) {
        // Stops at the shorter of the two lists, so a kind with no Core Sapling item at its index
        // gives null rather than an out-of-range read.
        for (int i = 0; i < KINDS.size() && i < ModBlocks.CORE_SAPLING_ITEMS.size(); i++) {
            // Items are compared by identity, as each registered item is a single instance.
            if (KINDS.get(i).sapling() == sapling) return ModBlocks.CORE_SAPLING_ITEMS.get(i);
        }
        return null;
    }

    public static boolean isCoreSapling(Item item) {
        return ModBlocks.CORE_SAPLING_ITEMS.contains(item);
    }

    /** How many the grove wants of this Core Sapling: its kind's spots to plant, less what workers carry. */
    public static int wanted(CoreBlockEntity core, CoreCrafterBlockEntity root, Item coreSapling) {
        // Zero when the grove is not growing or grows another kind: a birch grove asked about the
        // oak Core Sapling gets 0.
        if (!ColonyGrove.growing(core) || coreSaplingOf(core.grove().kind()) != coreSapling) return 0;
        // Example: 6 spots to plant with 4 carried gives 2; with 7 carried, the difference of -1
        // is clamped to 0.
        return Math.max(0, core.grove().look().toPlant() - core.grove().carried());
    }
}
