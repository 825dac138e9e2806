/*
 * Gives every unit the same claws, a shared stone pickaxe, axe and shovel, which set its dig speed
 * and which blocks it can break. For units that implement Shows, tick copies one item from the
 * first filled pack slot, plus a recent-work flag, into synced entity data, and shownInHand puts
 * that item in the main hand on the client only while the real hand is empty. emptyHandsOnLoad
 * clears held items the caller's predicate does not keep.
 */
package dev.obriro.colony;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A unit's tools: its claws, which dig like stone tools, and what it shows in hand, which is
 * the first stack in its pack while its hand is empty. Shown on clients only, so equipment,
 * drops and damage keep what the unit really holds.
 */
public final class UnitTools {
    /** A unit whose carried item and work are synced for showing. */
    public interface Shows {
        EntityDataAccessor<ItemStack> obriRo$carriedData();

        EntityDataAccessor<Boolean> obriRo$workingData();
    }

    /** The tools a unit's claws dig like. */
    public record Claws(List<ItemStack> tools) {
        /** The fastest claw on this block, 1 for a bare paw. */
        public float speed(BlockState state) {
            float speed = 1.0F;
            // Best of the claw speeds, never below 1, so a block no claw suits digs at bare-paw
            // speed.
            for (ItemStack tool : tools) speed = Math.max(speed, tool.getDestroySpeed(state));
            return speed;
        }

        boolean breaks(BlockState state) {
            // Blocks that drop without the right tool always count; the rest need one claw that is
            // correct for them.
            return !state.requiresCorrectToolForDrops()
                    || tools.stream().anyMatch(tool -> tool.isCorrectToolForDrops(state));
        }
    }

    private static Claws claws;

    private UnitTools() {
    }

    public static Claws claws(Mob unit) {
        // Built once on first use and shared by every unit; the unit argument does not change the
        // result.
        if (claws == null) claws = new Claws(List.of(new ItemStack(Items.STONE_PICKAXE),
                new ItemStack(Items.STONE_AXE), new ItemStack(Items.STONE_SHOVEL)));
        return claws;
    }

    /** Whether its claws break this block: not unbreakable, and dug by one of them. */
    public static boolean breaks(Mob unit, BlockState state) {
        // A negative destroy speed marks an unbreakable block, such as bedrock.
        return state.getDestroySpeed(unit.level(), unit.blockPosition()) >= 0.0F && claws(unit).breaks(state);
    }

    public static ItemStack shownInHand(Mob unit, EquipmentSlot slot, ItemStack vanilla) {
        // Any other case returns the real stack, so server logic, drops and damage see what the
        // unit actually holds.
        if (!unit.level().isClientSide() || slot != EquipmentSlot.MAINHAND || !vanilla.isEmpty()
                || !(unit instanceof Shows shows)) return vanilla;
        return unit.getEntityData().get(shows.obriRo$carriedData());
    }

    /** Syncs what the unit carries and whether it worked in the last second. */
    public static void tick(Mob unit) {
        if (!(unit instanceof Shows shows)) return;
        ItemStack carried = ItemStack.EMPTY;
        if (unit instanceof CoreLaborer laborer) {
            // Stops at the first non-empty slot; copyWithCount(1) keeps the shown stack at one
            // item, so a count change alone does not alter it.
            for (int slot = 0; slot < laborer.inventory().getContainerSize() && carried.isEmpty(); slot++) {
                carried = laborer.inventory().getItem(slot).copyWithCount(1);
            }
        }
        // Set only when the item differs, so an unchanged item is not set again every tick.
        if (!ItemStack.matches(carried, unit.getEntityData().get(shows.obriRo$carriedData()))) {
            unit.getEntityData().set(shows.obriRo$carriedData(), carried);
        }
        // Working means UnitMind.worked ran within the last 20 ticks, one second.
        unit.getEntityData().set(shows.obriRo$workingData(), UnitMind.sinceWorked(unit) < 20L);
    }

    /** Empties both hands but for what keep holds on to. */
    public static void emptyHandsOnLoad(Mob unit, Predicate<ItemStack> keep) {
        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
            ItemStack held = unit.getItemBySlot(slot);
            if (!held.isEmpty() && !keep.test(held)) unit.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
